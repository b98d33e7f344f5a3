/*
 * Keeps the financial cards of a merged asset card in step with the physical card being edited,
 * and shows one of them in a financial form embedded in the fininfo container. All financial cards
 * live in the page cache as a Base64-serialised map from depreuse id to card. initFinCard fills
 * that map for new bills and loadFinCard for loaded ones; cacheCurrentFinCard rewrites it after
 * first copying the embedded form's edits back in. Changes to asset category, real account date
 * and cost centre are pushed into every card in the map, and the embedded form is then redrawn
 * from it. A reload flag in the cache tells whether the embedded form still needs its default
 * card, which it gets when the financial tab is first selected. Before each operation the
 * serialised map is passed to the operation as a variable.
 */
package kd.fi.fa.formplugin.assetcard;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.calc.FinCardValCalc;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaFinEditUtils;

/**
 *
 * 合并卡片主数据编辑界面插件
 *
 */
public class FaAssetCardEditPlugin extends AbstractBillPlugIn implements TabSelectListener {

    private static final Log logger = LogFactory.getLog(FaAssetCardEditPlugin.class);

    /**
     * Cache key for the Base64 map from depreuse id to financial card; every write to it is also
     * appended to LOG_CACHE through setPageCacheDepreUseCard.
     */
    public static final String  PAGE_CACHE_DEPRE_USE_CARD = "depreUseCard";

    /**
     * Cache key for the page id of the embedded financial form, set by insertFinCardLayout and
     * used by every method that reads or redraws that form.
     */
    public static final String  PAGE_CACHE_FIN_CARD_PAGE_ID = "finCardPageId";

    /**
     * Cache key for the flag that holds RELOAD_FIN_TRUE while the embedded form has not yet been
     * filled with a default card, and RELOAD_FIN_FALSE after that.
     */
    public static final String  PAGE_CACHE_RELOAD_FIN_CARD = "reloadFinCard";

    /**
     * Cache key set just before the plugin writes an old value back, so that the propertyChanged
     * call raised by that write is skipped once.
     */
    private static final String PAGE_CACHE_RESTORE_VALUE = "restoreValue";

    private static final String RELOAD_FIN_TRUE = "1";

    private static final String RELOAD_FIN_FALSE = "0";

    private static final String  RESTORE_VALUE = "1";

    /**
     * Custom parameter key through which a split-bill parent names the depreciation use whose card
     * is shown by default.
     */
    public static final String  KEY_DEFAULT_DEPREUSE_ID = "default_depreuse_id";


    /**
     * Subscribes to tab switches on assetinfotab so that tabSelected can fill the financial form
     * lazily.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab assetInfoTab = this.getView().getControl("assetinfotab");
        assetInfoTab.addTabSelectListener(this);
    }

    /**
     * A new bill opened from a split bill only gets its org from splitOrgId and generates no cards
     * here. Otherwise, unless the data comes from an import, the physical card id and the
     * financial cards are prepared.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(parentFormIsSplitBill()){
            Object splitOrgId = this.getView().getFormShowParameter().getCustomParams().get("splitOrgId");
            if(splitOrgId != null){
                this.getModel().setValue("org", splitOrgId);
            }
            return;
        }

        IBillModel iBillModel = (IBillModel) this.getModel();
        if(!iBillModel.isFromImport()){
            this.initCard();
        }
    }

    /**
     * Replaces the cached card map with the cards stored for the bill just loaded.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.loadFinCard();
    }

    /**
     * Embeds the financial form, then opens fintab when finCardId was passed and realtab
     * otherwise; both steps read the same finCardId parameter.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.insertFinCardLayout();
        this.setAssetInfoTabSelect();
    }

    /**
     * Fills the embedded form with the default card the first time fintab is selected. Once
     * reloadDefaultFinCard succeeds the flag is "0" and later selections do nothing, while a
     * failed attempt leaves the flag as it was, so the next selection tries again.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        if("fintab".equals(tabKey)) {
            String reloadFin = this.getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
            if(RELOAD_FIN_FALSE.equals(reloadFin)){
                return;
            }
            this.reloadDefaultFinCard();
        }
    }

    /**
     * Each handled field is copied into all cached cards; only the cost-centre handler also
     * receives a cleared (null) value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        if("assetcat".equals(propKey)){
            this.processFieldChangedToFinCard(e, this::handleAssetCatChanged);
        } else if("realaccountdate".equals(propKey)){
            this.processFieldChangedToFinCard(e, this::handleRealAccountDateChanged);
        } else if("costcentrer".equals(propKey)){
            this.processFieldChangedToFinCard(e, this::handleCostCenterChanged, true);
        }
    }

    /**
     * Sets fincostcenter on the card. Only when the bill's org has profit centres enabled does it
     * also set profitcenter, to the new cost centre's own profitcenter, or to null when the cost
     * centre was cleared.
     */
    private void handleCostCenterChanged(DynamicObject finCard, Object newValue){
        DynamicObject newCostCenter = (DynamicObject)newValue;
        finCard.set("fincostcenter", newCostCenter);
        //组织未启用利润中心时，不影响利润中心
        long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
        if(!FaProfitCenterUtils.getOrgOpenProfitCenter4PageCache(getPageCache(), orgId)){
            return;
        }
        if(newCostCenter == null){
            finCard.set("profitcenter", null);
        }else{
            DynamicObject profitCenter = newCostCenter.getDynamicObject("profitcenter");
            finCard.set("profitcenter", profitCenter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // A New operation drops finCardId, so the next form opens on realtab with the reload flag
        // set.
        if(operate instanceof New){
            this.getView().getFormShowParameter().setCustomParam("finCardId", null);
        }
        // The embedded form's edits are folded into the map first, so the operation receives the
        // current state of every card under assetCardFinInfo.
        String depreUseCardStr = this.cacheCurrentFinCard();
        operate.getOption().setVariableValue("assetCardFinInfo", depreUseCardStr);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // After a successful operation, other than viewing bill relations, the card map is
        // reloaded from the database and the embedded form is redrawn from it.
        if(result != null && result.isSuccess()){
            String operateKey = args.getOperateKey();
            // 单据关联不需要刷新数据
            if("viewbillrelation".equals(operateKey)){
                return;
            }
            // For audit and unaudit in an org with current-period split enabled, the entries'
            // fincard references are reread first, so that loadFinCard collects ids from the
            // refreshed entries.
            if("unaudit".equals(operateKey) || "audit".equals(operateKey)){
                Long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
                // 启用当期拆分的组织，审核或反审核后刷新财务卡片分录中的财务卡片字段
                boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
                if (enableCurPeriodSplit) {
                    updateEntryFinCard();
                }
            }
            this.loadFinCard();
            this.updateCurrentFinCard();
        }
    }

    /**
     * 从数据库读取财务分录对应的财务卡片，回填到分录且不标记为变更。
     */
    private void updateEntryFinCard() {
        // Entries with no row in t_fa_asset_finentry keep their current fincard values; only
        // entries found in the query are overwritten.
        DynamicObject assetCard = this.getModel().getDataEntity(true);
        DynamicObjectCollection finEntries = assetCard.getDynamicObjectCollection("finentry");
        Set<Long> entryIds = new HashSet<>();
        finEntries.stream().forEach(t-> entryIds.add(t.getLong("id")));
        Map<Long, Long> entryIdFinCardIdMap = new HashMap<>(finEntries.size());
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fentryid,ffincardid from t_fa_asset_finentry where " );
        querySql.appendIn(" fentryid ", entryIds.toArray(new Long[0]));
        try(DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), querySql)){
            for(Row row : dataSet){
                entryIdFinCardIdMap.put(row.getLong("fentryid"), row.getLong("ffincardid"));
            }
        }
        // Cards are looked up by the ids found; an id with no loaded record sets fincard to null
        // while fincard_id still holds the id.
        Map<Object, DynamicObject> finCardRecords = BusinessDataServiceHelper.loadFromCache(
                "fa_card_fin_base", new QFilter[]{ new QFilter("id", "in", entryIdFinCardIdMap.values())});
        MainEntityType entityType = this.getModel().getDataEntityType();
        // The ordinals come from the finentry item type, because setBizChanged addresses
        // properties by ordinal; clearing both marks keeps the refresh from making the bill look
        // edited.
        DynamicObjectType itemPropertyType = ((EntryProp)(entityType.getProperty("finentry"))).getDynamicCollectionItemPropertyType();
        DynamicProperty property = itemPropertyType.getProperty("fincard");
        DynamicProperty cardIdProperty = itemPropertyType.getProperty(Fa.id("fincard"));
        for(DynamicObject finEntry : finEntries){
            Long entryId = finEntry.getLong("id");
            DataEntityState dataEntityState = finEntry.getDataEntityState();
            if(entryIdFinCardIdMap.containsKey(entryId)){
                Long finCardId = entryIdFinCardIdMap.get(entryId);
                finEntry.set(Fa.id("fincard"), finCardId);
                finEntry.set("fincard", finCardRecords.get(finCardId));
                dataEntityState.setBizChanged(property.getOrdinal(), Boolean.FALSE);
                dataEntityState.setBizChanged(cardIdProperty.getOrdinal(), Boolean.FALSE);
            }
        }
    }
    /**
     * Overload that ignores null new values.
     */
    private void processFieldChangedToFinCard(PropertyChangedArgs e, BiConsumer<DynamicObject, Object> handler){
        this.processFieldChangedToFinCard(e, handler, false);
    }
    /**
     * Order matters here. cacheCurrentFinCard first folds the embedded form into the map, then the
     * handler edits every card, then the map is written back and the form is redrawn. If a handler
     * throws KDBizException, the restore flag is set and the field is reset to its old value. That
     * reset fires propertyChanged again, which finds the flag at the top, removes it and returns,
     * so the old value is not pushed into the cards; the cards are then taken back from the cache
     * as they were before the loop, with the embedded form's card folded in again.
     */
    private void processFieldChangedToFinCard(PropertyChangedArgs e, BiConsumer<DynamicObject, Object> handler, boolean allowNull){
        // 恢复值真，直接跳出。
        String restoreValue = this.getPageCache().get(PAGE_CACHE_RESTORE_VALUE);
        if(RESTORE_VALUE.equals(restoreValue)){
            this.getPageCache().remove(PAGE_CACHE_RESTORE_VALUE);
            return;
        }
        // Only the first change in the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if(newValue == null  && (allowNull == false)){
            logger.info("变更后的值为null，不联动更新字段。");
            return;
        }
        String cacheDepreUseCardStr = this.cacheCurrentFinCard();
        Map<Long, DynamicObject> depreUseCardMap = this.deSerializeFromBase64Log(cacheDepreUseCardStr);
        // 覆盖财务卡片信息，也就是单据值同步到财务卡片中
        try {
            // The same new value is applied to the card of every depreciation use, not only to the
            // one on screen.
            for(DynamicObject finCard : depreUseCardMap.values()){
                handler.accept(finCard, newValue);
            }
        }catch(KDBizException kdBizException) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            String propName = e.getProperty().getName();
            this.getPageCache().put(PAGE_CACHE_RESTORE_VALUE, RESTORE_VALUE);
            this.getModel().setValue(propName, oldValue);
            depreUseCardMap = this.deSerializeFromBase64Log(this.cacheCurrentFinCard());
            logger.error("资产卡片值改变事件发生异常。", kdBizException);
            this.getView().showErrorNotification(kdBizException.getMessage());
        }
        // The map is written to the cache before the redraw because updateCurrentFinCard reads the
        // map from the cache, not from this local variable.
        cacheDepreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        this.getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, cacheDepreUseCardStr);
        setPageCacheDepreUseCard("processFieldChangedToFinCard", cacheDepreUseCardStr);
        this.updateCurrentFinCard();
    }

    /**
     * 将页面缓存depreUseCard的写入记录追加到日志缓存
     */
    private void setPageCacheDepreUseCard(String method, String cacheDepreUseCardStr) {
        // Each write appends "method-millis:payload" to LOG_CACHE, with entries separated by ";",
        // for example "initFinCard-…:A;loadFinCard-…:B". This trail is what
        // deSerializeFromBase64Log logs when deserialisation fails.
        String key = "LOG_CACHE";
        long currentTimeMillis = System.currentTimeMillis();
        String value = getPageCache().get(key);
        if (value != null) {
            value = value + ";" + method + "-" + currentTimeMillis + ":" + cacheDepreUseCardStr;
        } else {
            value = method + "-" + currentTimeMillis + ":" + cacheDepreUseCardStr;
        }
        getPageCache().put(key, value);
    }

    /**
     * 从Base64字符串反序列化出折旧用途与财务卡片的映射，失败时打印日志
     */
    private Map<Long, DynamicObject> deSerializeFromBase64Log(String cacheDepreUseCardStr) {
        // On failure, the payload and the LOG_CACHE trail are logged and the deserialisation is
        // called again; that second call decides whether an exception reaches the caller. If it
        // returns normally, the empty map created here is returned.
        Map<Long, DynamicObject> depreUseCardMap = new HashMap<>(2);
        try {
            depreUseCardMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheDepreUseCardStr);
        } catch (Exception e) {
            String logCache = this.getPageCache().get("LOG_CACHE");
            logger.error("deSerializeFromBase64Log1：" + cacheDepreUseCardStr);
            logger.error("deSerializeFromBase64Log2：" + logCache);
            SerializationUtils.deSerializeFromBase64(cacheDepreUseCardStr);
        }
        logger.info("deSerializeFromBase64_success", cacheDepreUseCardStr);
        return depreUseCardMap;
    }

    /**
     * Copies the category to the card and looks up the asset policy entry of the card's book for
     * the category's longnumber; when there is no entry, nothing else changes. Otherwise the
     * residual rate, pre-residual value, depreciation flag and method, usage and workload unit all
     * come from the policy.
     */
    private void handleAssetCatChanged(DynamicObject finCard, Object newValue) {
        if(newValue == null){
            return;
        }
        DynamicObject newAssetCat = (DynamicObject)newValue;
        finCard.set("assetcat", newAssetCat);
        String longnumber = newAssetCat.getString("longnumber");

        Long bookId = finCard.getLong(Fa.id("assetbook"));
        AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.getAssetPolicyEntryModelByBook(bookId, longnumber);
        if(policyEntryModel == null){
            return;
        }
        // The policy rate is a percentage, divided exactly, so 5.00 gives 0.05 and 4.50 gives 0.045.
        finCard.set("netresidualvalrate", policyEntryModel.getResidualValueRate().divide(new BigDecimal("100")));

        BigDecimal originalVal = finCard.getBigDecimal("originalval");
        DynamicObject currency = finCard.getDynamicObject("basecurrency");
        // The pre-residual value uses the undivided percentage together with originalval and the
        // card's basecurrency, through FinCardValCalc.
        BigDecimal preResidualVal = FinCardValCalc.calcPreResidualVal(originalVal, policyEntryModel.getResidualValueRate(), currency);
        finCard.set("preresidualval", preResidualVal);

        // isdepre is the negation of the policy's no-depreciation flag.
        finCard.set("isdepre", !policyEntryModel.getNoDepre());
        DynamicObject depreMethod = policyEntryModel.getDepreMethod();
        finCard.set("depremethod", depreMethod);
        if(depreMethod != null){
            finCard.set("adddeprerule", policyEntryModel.getAddDepreRule());
            finCard.set("preusingamount", policyEntryModel.getPreUsingAmount());
            String type = depreMethod.getString("type");
            // Three cases by the method's type. WORKLOAD takes the policy's workload unit. A type
            // in SystemDepreMethod.DAYDEPRE_SET gets a fixed measure unit and has its usage turned
            // into days. Any other type gets a different fixed measure unit.
            if(DepreMethod.WORKLOAD.equals(type)){
                finCard.set("workloadunit", policyEntryModel.getWorkloadUnit());
            } else if(SystemDepreMethod.DAYDEPRE_SET.contains(type)) {
                DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(2398056729196729344L, "bd_measureunits");
                finCard.set("workloadunit", unit);
                // For day-based methods, the policy usage amount truncated to an int becomes
                // usemonth, so 60.00 gives 60. preusingamount is then replaced by the day count
                // that AssetPolicyHelper computes from capitdate and those months.
                int useMonth = policyEntryModel.getPreUsingAmount().intValue();
                finCard.set("usemonth", useMonth);
                // 日折旧法，剩余折旧月份用天数显示
                BigDecimal useDays = AssetPolicyHelper.calcDayDepreUseDay(finCard.getDate("capitdate"), useMonth);
                finCard.set("preusingamount", useDays);
            } else {
                DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(2398056813074420736L, "bd_measureunits");
                finCard.set("workloadunit", unit);
            }
        } else {
            // Without a depreciation method the card carries no usage: amount and months are zero
            // and there is no workload unit.
            finCard.set("preusingamount", BigDecimal.ZERO);
            finCard.set("usemonth", 0);
            finCard.set("workloadunit", null);
            finCard.set("adddeprerule", policyEntryModel.getAddDepreRule());
        }
        // When the policy's devalue policy is "1", decval is reset to zero.
        if("1".equals(policyEntryModel.getDevaluePolicy())){
            finCard.set("decval", BigDecimal.ZERO);
        }
    }

    /**
     * Sets preusingamount and usemonth on finObj from the policy entry found for the bill's asset
     * category and the book's depresystem. It returns without changes when the category, the book
     * or the entry is missing, and each value is set only when FaFinEditUtils returns non-null.
     */
    public void setDefaultPreusingamount(DynamicObject assetbook, DynamicObject finObj){
        IDataModel thisModel = this.getModel();
        Object assetObj = thisModel.getValue("assetcat");
        if(assetObj == null){
            return;
        }
        String assetcatLnNew = ((DynamicObject)assetObj).getString("longnumber");
        if(assetbook == null){
            return;
        }
        DynamicObject assetPolicyEntry = FaFinEditUtils.getAssetPolicyEntryByBook(assetbook.getLong("depresystem_id"), assetcatLnNew);
        if(assetPolicyEntry != null){
            Integer preUsingAmount = FaFinEditUtils.getPreDepreAmountAssetPolicy(assetbook, assetPolicyEntry, finObj, this.getView());
            if(preUsingAmount!=null){
                finObj.set("preusingamount", preUsingAmount);
            }
            Integer useMonth = FaFinEditUtils.getUseMonthAssetPolicy(assetPolicyEntry, finObj);
            if(useMonth!=null){
                finObj.set("usemonth", useMonth);
            }
        }
    }

    /**
     * Copies the real date into the card's realcard and capitdate, and derives finaccountdate from
     * it. When the card has a period, a real date earlier than the default is raised to the
     * default; otherwise the real date is used. For example, with a default of day 15, real day 10
     * gives day 15 and real day 20 gives day 20. With no period (id 0), the real date is always
     * used and the period fields stay as they are.
     */
    private void handleRealAccountDateChanged(DynamicObject finCard, Object newValue) {
        if(newValue == null){
            return;
        }
        Date newRealAccountDate = (Date)newValue;
        DynamicObject realcard = finCard.getDynamicObject("realcard");
        if(realcard != null){
            realcard.set("realaccountdate", newRealAccountDate);
        }
        Date defaultFinAccountDate = this.getDefaultFinAccountDate(finCard);
        long periodId = finCard.getLong(Fa.id("period"));
        Date finAccountDate;
        if(DateUtil.compareShortDate(newRealAccountDate, defaultFinAccountDate) < 0
                && periodId != 0){
            finAccountDate = defaultFinAccountDate;
        } else {
            finAccountDate = newRealAccountDate;
        }
        if(periodId != 0){
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
            // The period is looked up in the book's period type. A date with no matching period
            // throws, and processFieldChangedToFinCard catches this to restore the old date.
            DynamicObject accountPeriod = PeriodUtil.getPeriodFullObjByDate(finAccountDate, periodTypeId);
            if(accountPeriod == null){
                throw new KDBizException(String.format(
                        ResManager.loadKDString("请维护记账日期[%s]对应的会计期间。", "FaAssetCardEditPlugin_1", "fi-fa-formplugin", new Object[0]), DateUtil.formatToString(finAccountDate)
                ));
            }
            finCard.set("period", accountPeriod);
            // period and bizperiod are both set to the same period.
            finCard.set("bizperiod", accountPeriod);
        }
        finCard.set("finaccountdate", finAccountDate);
        finCard.set("capitdate", newRealAccountDate);
    }

    /**
     * The default is the end date of the book's current period, or today when today lies within
     * that period. It throws when the book has no current period.
     */
    private Date getDefaultFinAccountDate(DynamicObject finCard){
        DynamicObject book = finCard.getDynamicObject("assetbook");
        if(book.getDynamicObject("curperiod") == null){
            throw new KDBizException(ResManager.loadKDString("请维护对应账簿并设置启用状态。", "FaAssetCardEditPlugin_2", "fi-fa-formplugin", new Object[0]));
        }
        DynamicObject currentPeriod = book.getDynamicObject("curperiod");
        // A current period loaded without begindate is reloaded from bd_period, so that both dates
        // are available.
        if(!currentPeriod.containsProperty("begindate")){
            currentPeriod = BusinessDataServiceHelper.loadSingleFromCache(currentPeriod.getPkValue(), "bd_period");
        }
        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");

        Date defaultFinAccountDate = endDate;
        // 获取当前日期。
        Date now = Calendar.getInstance().getTime();
        if(DateUtil.compareShortDate(beginDate, now) <= 0
                &&  DateUtil.compareShortDate(now, endDate) <= 0){
            defaultFinAccountDate = now;
        }
        try{
            DateFormat df = Fa.getDF();
            // Formatting and reparsing with Fa.getDF() keeps only what that format carries; a
            // parse failure is logged and rethrown as KDBizException.
            defaultFinAccountDate = df.parse(df.format(defaultFinAccountDate));
        }catch (ParseException e) {
            logger.error(String.format("格式化财务入账日期默认值发生异常。[%s]", defaultFinAccountDate), e);
            throw new KDBizException(ResManager.loadKDString("格式化记账日期默认值时发生异常。", "FaAssetCardEditPlugin_3", "fi-fa-formplugin", new Object[0]));
        }
        return defaultFinAccountDate;
    }

    /**
     * 设置页签选中项默认值
     */
    private void setAssetInfoTabSelect(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // A finCardId parameter means the embedded form was opened on that card, so the financial
        // tab is shown.
        Object finCardId = parameter.getCustomParam("finCardId");
        Tab assetInfoTab = this.getView().getControl("assetinfotab");
        if(finCardId != null){
            assetInfoTab.activeTab("fintab");
        } else {
            assetInfoTab.activeTab("realtab");
        }
    }

    private void initCard(){
        this.initRealCard();
        this.initFinCard();
    }

    /**
     * Marks the card as merged; under the fa_asset_initcard root it also becomes an initial card
     * with sourceflag INITIAL.
     */
    private void initRealCard() {
        this.getModel().setValue("mergedcard", Boolean.TRUE);
        if("fa_asset_initcard".equals(this.getView().getRootControl().getKey())){
            this.getModel().setValue("initialcard", Boolean.TRUE);
            this.getModel().setValue("sourceflag", "INITIAL");
        }
        // 预先生成实物卡片id
        long realCardId = DB.genLongId("t_fa_card_real");
        // The id must exist now, because initFinCard converts this entity into base data and picks
        // the generated cards by this id.
        this.getModel().setValue("id", realCardId);
    }
    /**
     * 初始化新增状态下的财务卡片信息。
     */
    private void initFinCard() {
        // Converts the bill into a single fa_card_real_base object and has CardGenerateHelper
        // generate financial cards for it. The map generated for this card's id, or an empty map
        // when there is none, is serialised and cached.
        DynamicObject realCard = this.getModel().getDataEntity(true);
        List<DynamicObject> realCardList = new ArrayList<>(1);
        DynamicObjectType realBaseDataType = EntityMetadataCache.getDataEntityType("fa_card_real_base");
        realCardList.add(FaBizUtils.realCard2RealCardBaseData(realCard, realBaseDataType));
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        Map<Long, Map<Long, DynamicObject>> finCardMap = CardGenerateHelper.generateFinCardForAssetCard(realCardList, entityName);
        Map<Long, DynamicObject> depreUseCardMap = finCardMap.getOrDefault(realCard.getLong("id"), new HashMap<>(0));
        String depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        this.getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);
        setPageCacheDepreUseCard("initFinCard", depreUseCardStr);
    }

    /**
     * 查询财务卡片，替换缓存中现有的财务卡片。
     */
    private void loadFinCard() {
        // Ids come from originalfincard for initial cards and from fincard otherwise; the set
        // removes duplicates.
        long realCardId = (long) this.getModel().getValue("id");
        String entityName = this.getModel().getDataEntityType().getName();
        DynamicObjectCollection finEntry =  this.getModel().getDataEntity(true).getDynamicObjectCollection("finentry");
        Set<Long> finIds = new HashSet<>(2);
        for (DynamicObject entry : finEntry) {
            if ("fa_asset_initcard".equals(entityName)) {
                finIds.add(entry.getLong(Fa.id("originalfincard")));
            } else {
                finIds.add(entry.getLong(Fa.id("fincard")));
            }
        }
        Object[] finCardIds;
        if(!finIds.isEmpty()){
            finCardIds = finIds.toArray();
        }else{
            // With no entries, the cards are queried instead. For initial cards these are the
            // cards of the real card master whose period equals bizperiod. Otherwise they are the
            // cards of this real card whose endperiod equals FaUtils.MAX_END_PERIOD, plus those
            // flagged originaldata when current-period split is enabled and billstatus is not C.
            long masterId = (long) this.getModel().getValue("masterid");
            QFilter[] qFilters = null;
            if("fa_asset_initcard".equals(entityName)){
                qFilters = new QFilter[]{new QFilter("realcardmasterid", "=", masterId), new QFilter("period", "=", "bizperiod", true)};
            }else{
                String billStatus = (String)this.getModel().getValue("billstatus");
                Long orgId = (Long)this.getModel().getValue(Fa.id("org"));
                boolean curPeriodSplitEnable = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
                // 启用当期拆分且单据未审核时，同时查询原始财务卡片
                if(curPeriodSplitEnable && !BillStatus.C.name().equals(billStatus)){
                    qFilters = new QFilter[]{new QFilter("realcard", "=", realCardId),
                            new QFilter("endperiod", "=", FaUtils.MAX_END_PERIOD).or(new QFilter("originaldata", "=", Boolean.TRUE))};

                }else {
                    qFilters = new QFilter[]{new QFilter("realcard", "=", realCardId),
                            new QFilter("endperiod", "=", FaUtils.MAX_END_PERIOD)};
                }
            }
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", qFilters);
            finCardIds = finCards.stream().map(v -> v.getLong("id")).toArray();
        }
        String finEntityName = "fa_card_fin";
        if("fa_asset_initcard".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())){
            finEntityName = "fa_initcard_fin";
        }
        // Cards are loaded as fa_initcard_fin for initial cards and as fa_card_fin otherwise, then
        // keyed by depreuse id. Two cards with the same depreuse make Collectors.toMap throw
        // IllegalStateException.
        DynamicObject[] finCardArr = BusinessDataServiceHelper.load(finCardIds, EntityMetadataCache.getDataEntityType(finEntityName));
        Map<Long, DynamicObject> depreUseCardMap =
                Arrays.stream(finCardArr).collect(Collectors.toMap(v-> v.getLong(Fa.id("depreuse")), v->v));
        String depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        this.getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);
        setPageCacheDepreUseCard("loadFinCard", depreUseCardStr);
    }

    /**
     * Opens fa_asset_card_fin, or fa_asset_cardinit_fin for initial cards, inside the fininfo
     * container with this form's status. When the parent is a split bill, its split parameters are
     * passed through.
     */
    private void insertFinCardLayout(){
        String billName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        String layoutName = "fa_asset_card_fin";
        if(billName.equals("fa_asset_initcard")){
            layoutName = "fa_asset_cardinit_fin";
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object finCardId = showParameter.getCustomParam("finCardId");
        BillShowParameter showFinCardParam = new BillShowParameter();
        showFinCardParam.setFormId(layoutName);
        showFinCardParam.getOpenStyle().setShowType(ShowType.InContainer);
        showFinCardParam.getOpenStyle().setTargetKey("fininfo");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        showFinCardParam.setStatus(status);
        if(parentFormIsSplitBill()) {
            Object splitBizType = showParameter.getCustomParam("biztype");
            showFinCardParam.setCustomParam("biztype", splitBizType);
            showFinCardParam.setCustomParam("fa_assetsplitbill_billstatus",
                    showParameter.getCustomParam("fa_assetsplitbill_billstatus"));
            showFinCardParam.setCustomParam("split_page_id",
                    showParameter.getCustomParam("split_page_id"));
        }
        // Without finCardId the embedded form opens empty, and the flag is set so that tabSelected
        // fills it later. With finCardId the form opens on that card, and the flag marks it as
        // already filled.
        if(finCardId == null){
            this.getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_TRUE);
        } else {
            showFinCardParam.setPkId(finCardId);
            this.getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_FALSE);
        }
        this.getView().showForm(showFinCardParam);
        // The stored page id is how later calls reach the embedded view.
        this.getPageCache().put(PAGE_CACHE_FIN_CARD_PAGE_ID, showFinCardParam.getPageId());
    }

    /**
     * 重新加载财务卡片界面
     */
    private void reloadDefaultFinCard(){
        // Replaces the embedded form's data with the default card and pushes it to the client.
        // When there is no default card, a tip is shown, fininfo is disabled and the flag is left
        // unchanged.
        String finCardPageId = this.getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);
        IDataModel finCardModel = finCardView.getModel();
        DynamicObject defaultFinCard = this.getDefaultFinCard();
        if(defaultFinCard == null){
            this.getView().showTipNotification(ResManager.loadKDString("未找到相关的财务信息。", "FaAssetCardEditPlugin_4", "fi-fa-formplugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, "fininfo");
            return;
        }
        finCardModel.createNewData(defaultFinCard);
        finCardView.updateView();
        this.getView().sendFormAction(finCardView);
        this.getPageCache().put(PAGE_CACHE_RELOAD_FIN_CARD, RELOAD_FIN_FALSE);
    }

    /**
     * Redraws the embedded form with the cached card whose depreuse matches the one the form
     * currently shows, so the user stays on the same depreciation use. Nothing happens while the
     * flag shows the form was never filled.
     */
    private void updateCurrentFinCard(){
        String reloadFinCard = this.getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
        // 界面刚刚初始化，不需要更新界面数据。
        if(RELOAD_FIN_TRUE.equals(reloadFinCard)){
            return;
        }
        String depreUseCardStr = this.getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        Map<Long, DynamicObject> depreUseCardMap = this.deSerializeFromBase64Log(depreUseCardStr);
        String finCardPageId = this.getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);

        IDataModel finCardModel = finCardView.getModel();
        DynamicObject depreUse = (DynamicObject)finCardModel.getValue("depreuse");
        DynamicObject finCard = depreUseCardMap.get(depreUse.getLong("id"));
        finCardModel.createNewData(finCard);
        finCardView.updateView();
        this.getView().sendFormAction(finCardView);
    }

    /**
     * Picks the depreciation use from the org's fa_assetbook rows: the main book's, or the
     * default_depreuse_id parameter when the parent is a split bill; if that yields 0, the first
     * book's. For example, books with depreuse 11 (not main) and 22 (main) give 22, and with no
     * main book they give 11. Returns null when there is no cache or no book.
     */
    private DynamicObject getDefaultFinCard(){
        String depreUseCardStr = this.getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        if(depreUseCardStr == null){
            logger.info("pageCache中未找到财务卡片信息");
            return null;
        }
        Map<Long, DynamicObject> depreUseCardMap = this.deSerializeFromBase64Log(depreUseCardStr);
        long orgId = (long)this.getModel().getValue(Fa.id("org"));
        String fields = Fa.comma("depreuse", "ismainbook");
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", fields, new QFilter("org", "=", orgId).toArray());
        if(books.isEmpty()){
            logger.info(String.format("未找到核算组织对应的资产账簿，核算组织id:%s", orgId));
            return null;
        }
        long defaultDepreUseId = 0L;
        if(!this.parentFormIsSplitBill()){
            for(DynamicObject book : books){
                boolean isMainBook = book.getBoolean("ismainbook");
                if(isMainBook){
                    defaultDepreUseId = book.getLong("depreuse");
                    break;
                }
            }
        }else{
            defaultDepreUseId = (long)this.getView().getFormShowParameter().getCustomParam(KEY_DEFAULT_DEPREUSE_ID);
        }
        if(defaultDepreUseId == 0L){
            defaultDepreUseId = books.get(0).getLong("depreuse");
        }
        return depreUseCardMap.get(defaultDepreUseId);
    }

    /**
     * While the flag is "1" the embedded form holds no card yet, so the cache is returned
     * unchanged. Otherwise the form's card gets a new fa_card_real_base holding the bill's id,
     * sourceflag and realaccountdate, and replaces the map entry for its depreuse. The map is then
     * cached and returned.
     */
    private String cacheCurrentFinCard(){
        String reloadFinCard = this.getPageCache().get(PAGE_CACHE_RELOAD_FIN_CARD);
        // 界面刚刚初始化时财务界面并没有，也就不用更新了。
        if(RELOAD_FIN_TRUE.equals(reloadFinCard)){
            return this.getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        }
        String finCardPageId = this.getPageCache().get(PAGE_CACHE_FIN_CARD_PAGE_ID);
        IFormView finCardView = this.getView().getView(finCardPageId);
        DynamicObject finCard = finCardView.getModel().getDataEntity(true);
        DynamicObject realCard = BusinessDataServiceHelper.newDynamicObject("fa_card_real_base");
        DynamicObject assetCard = this.getModel().getDataEntity();
        realCard.set("id", assetCard.getPkValue());
        realCard.set("sourceflag", assetCard.getString("sourceflag"));
        realCard.set("realaccountdate", assetCard.getDate("realaccountdate"));
        finCard.set("realcard", realCard);
        String depreUseCardStr = this.getPageCache().get(PAGE_CACHE_DEPRE_USE_CARD);
        Map<Long, DynamicObject> depreUseCardMap = this.deSerializeFromBase64Log(depreUseCardStr);
        long depreUseId = finCard.getLong(Fa.id("depreuse"));
        depreUseCardMap.put(depreUseId, finCard);
        depreUseCardStr = SerializationUtils.serializeToBase64(depreUseCardMap);
        this.getPageCache().put(PAGE_CACHE_DEPRE_USE_CARD, depreUseCardStr);
        setPageCacheDepreUseCard("cacheCurrentFinCard", depreUseCardStr);
        return depreUseCardStr;
    }

    /**
     * @return true父页面是资产拆分单页面。
     */
    private boolean parentFormIsSplitBill(){
        // True only when the parent form id is fa_assetsplitbill.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String parentFormId = showParameter.getParentFormId();
        return StringUtils.isNotEmpty(parentFormId) && "fa_assetsplitbill".equals(parentFormId);
    }
}
