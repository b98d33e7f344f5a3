/*
 * Fills in linked change rows on an asset change bill after an import, so that dependent financial
 * card fields follow edits to asset category, account date, original value and residual rate. For
 * the old template, processOldTemplate groups the bill's "fieldentry" rows by real card and
 * depreciation use. It checks whether any group can trigger a linkage, queries all financial cards
 * in one batch, and then appends new rows per group, each holding before and after values as
 * strings. For the new template, linkedChangeForNewTemplate writes after and before values
 * straight into one entry's prefixed columns. Both paths touch only fields listed in
 * changeItemFields and leave alone any field the import itself supplied. Policy values come from
 * the asset book that matches the group's depreciation use in the shared books map.
 */
package kd.fi.fa.formplugin.change;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.FinCardValCalc;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.common.util.Fa;

/**
 * <p>
 * 资产类别联动变更处理器
 * </p>
 * <p>
 * 资产类别修改后联动修改以下内容：
 * </p>
 * <ul>
 * <li>修改实物卡片资产类别：财务卡片资产类别及其政策字段</li>
 * <li>修改财务卡片资产类别：是否折旧、折旧方法、附加折旧规则、预计工作量、净残值率</li>
 * <li>修改到账日期：资本化日期</li>
 * <li>原值+残值：自动计算预留残值</li>
 * </ul>
 */
public class ImportLinkedChangeHandler {
    
    /**
     * Bill model whose data entity holds the "fieldentry" collection that the old-template path
     * reads and then appends linked rows to.
     */
    private final IDataModel model;
    private final boolean changeNo;
    /**
     * A linked field is produced only when its "topic.number" key is in this set; a null set makes
     * hasChangeItem false for every field, so nothing is linked at all.
     */
    private final Set<String> changeItemFields;  // 变更单类型关联的变更项目 (如: fa_card_real.assetcat)
    /**
     * Only the values are used: getAssetBookByDepUse scans them for a matching "depreuse" id, so
     * the keys never affect which book is chosen.
     */
    private final Map<Object, DynamicObject> books;  // 账簿缓存
    
    // 实物卡片字段
    private static final String REAL_ASSETCAT = "fa_card_real.assetcat";  // 资产类别
    /**
     * Every key in these constants has the form "topic.number"; getBeforeValueFromCard splits at
     * the dot to pick the card (fa_card_real or fa_card_fin) and the property to read.
     */
    private static final String REAL_ACCOUNTDATE = "fa_card_real.realaccountdate";  // 入账日期
    
    // 财务卡片字段
    private static final String FIN_CAPITDATE = "fa_card_fin.capitdate";  // 资本化日期
    private static final String FIN_ORIGINALVAL = "fa_card_fin.originalval";  // 原值
    private static final String FIN_RESIDUALRATE = "fa_card_fin.netresidualvalrate";  // 净残值率
    /**
     * Never taken from a policy; both paths derive it from the original value and the residual
     * rate through FinCardValCalc.calcPreResidualVal.
     */
    private static final String FIN_PRERESIDUALVAL = "fa_card_fin.preresidualval";  // 预计残值
    private static final String FIN_ASSETCAT = "fa_card_fin.assetcat";  // 资产类别
    private static final String FIN_ISDEPRE = "fa_card_fin.isdepre";  // 是否折旧
    private static final String FIN_DEPREMETHOD = "fa_card_fin.depremethod";  // 折旧方法
    private static final String FIN_ADDDEPRERULE = "fa_card_fin.adddeprerule";  // 附加折旧规则
    private static final String FIN_PREUSINGAMOUNT = "fa_card_fin.preusingamount";  // 预计工作量
    
    /**
     * 构造函数
     *
     * @param model 变更单数据模型
     * @param changeNo 变更类型标识
     * @param changeItemFields 变更单类型关联的变更项目字段集合
     * @param books 账簿缓存
     */
    public ImportLinkedChangeHandler(IDataModel model, boolean changeNo, Set<String> changeItemFields, Map<Object, DynamicObject> books) {
        // The caller's set and map are kept by reference, so later changes to them are visible to
        // every call on this handler.
        this.model = model;
        this.changeNo = changeNo;
        this.changeItemFields = changeItemFields;
        this.books = books;
    }
    
    /**
     * 处理旧模板的联动变更逻辑
     *
     * @param sourceData 导入的源数据，用于判断哪些字段是导入的
     * @param originalImportedFields 每个分组原始导入的字段（导入时快照），用于判断是否应该跳过联动变更
     */
    public void processOldTemplate(JSONObject sourceData, Map<String, Set<String>> originalImportedFields) {
        // The sourceData argument is not read below; what counts as imported comes only from the
        // originalImportedFields snapshot, looked up per group key.
        DynamicObject changeBill = this.model.getDataEntity();
        DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
        
        // A missing or empty collection means there is nothing to group, so the method returns
        // before any policy lookup or query.
        if (fieldEntries == null || fieldEntries.isEmpty()) {
            return;
        }
        
        // 步骤1: 提取所有变更的字段并按分组整理
        Map<String, Set<String>> groupChangedFields = new HashMap<>();  // groupKey -> 变更字段集合
        // 保存每个分组的实物卡和折旧账簿信息
        Map<String, DynamicObject> groupRealCards = new HashMap<>();  // groupKey -> 实物卡
        Map<String, DynamicObject> groupFinCardRefs = new HashMap<>();  // groupKey -> 财务卡片引用
        Map<String, DynamicObject> groupAssetBooks = new HashMap<>();  // groupKey -> 折旧账簿
        
        // Rows without a real card or depreciation use cannot form a group key and are skipped,
        // here and in every helper that rebuilds keys from the rows.
        for (DynamicObject entry : fieldEntries) {
            DynamicObject realCard = entry.getDynamicObject("realcard1");  // 旧模板字段
            DynamicObject depUse = entry.getDynamicObject("depreuse1");       // 旧模板字段
            
            if (realCard == null || depUse == null) {
                continue;
            }
            
            long realCardId = realCard.getLong("id");
            long depUseId = depUse.getLong("id");
            
            // 按组组织变更字段
            String groupKey = realCardId + "_" + depUseId;
            // The key is "realCardId_depUseId"; for example, real card 1001 with depreciation use
            // 7 gives "1001_7". Every helper rebuilds keys in this same format, so the format has
            // to stay identical everywhere.
            String field = entry.getString("field");
            // Several rows for the same field in one group collapse into a single set entry.
            groupChangedFields.computeIfAbsent(groupKey, k -> new HashSet<>()).add(field);
            
            // 提取每个分组的实物卡和折旧账簿信息（只需要提取一次）
            if (!groupRealCards.containsKey(groupKey)) {
                // The first row of a group wins: its real card, fincard1 reference and matched
                // book stand for the whole group, and later rows of that group only add their
                // field names.
                groupRealCards.put(groupKey, realCard);
                DynamicObject finCardRef = entry.getDynamicObject("fincard1");
                groupFinCardRefs.put(groupKey, finCardRef);
                
                // 从 books 缓存中获取折旧账簿
                DynamicObject assetBook = getAssetBookByDepUse(depUseId);
                // May store null when no book matches the depreciation use; scenarios 1 and 2 then
                // do nothing for that group, and the residual rate cannot fall back to a policy.
                groupAssetBooks.put(groupKey, assetBook);
            }
        }
        
        // 检查是否有任何字段需要联动变更，如果没有则直接跳过，避免不必要的数据库查询
        boolean needLinkedChange = hasAnyLinkedChangeScenario(groupChangedFields);
        // Returns before the card query when no group contains a field that could start a linkage.
        if (!needLinkedChange) {
            return;  // 没有需要联动变更的字段，直接返回
        }
        
        // 批量查询财务卡片
        Set<Long> finCardIds = new HashSet<>();
        // Groups without a fincard1 reference contribute no id; their finCard stays null in the
        // loop below.
        for (DynamicObject finCardRef : groupFinCardRefs.values()) {
            if (finCardRef != null) {
                finCardIds.add(finCardRef.getLong("id"));
            }
        }
        
        Map<Long, DynamicObject> fullFinCardMap = new HashMap<>(finCardIds.size());
        if (!finCardIds.isEmpty()) {
            // Only these columns are fetched; they cover every field that a linked row may need a
            // before value or a fallback for.
            String fields = Fa.comma("id", "originalval", "netresidualvalrate", "preresidualval", 
                "isdepre", "depremethod", "adddeprerule", "preusingamount", "capitdate", "assetcat");
            // One query with an "in" filter loads all referenced cards at once, instead of
            // querying once per group.
            DynamicObjectCollection fullFinCards = QueryServiceHelper.query(
                "fa_card_fin", fields,
                new QFilter[]{new QFilter("id", "in", finCardIds)});
            for (DynamicObject fc : fullFinCards) {
                fullFinCardMap.put(fc.getLong("id"), fc);
            }
        }
        
        // 对每个分组进行联动变更处理
        for (Map.Entry<String, Set<String>> groupEntry : groupChangedFields.entrySet()) {
            String groupKey = groupEntry.getKey();
            Set<String> changedFields = groupEntry.getValue();
            
            // 直接从批量提取的信息中获取，无需再次查询
            DynamicObject realCard = groupRealCards.get(groupKey);
            DynamicObject finCardRef = groupFinCardRefs.get(groupKey);
            // A reference whose card the query did not return also yields null here.
            DynamicObject finCard = finCardRef != null ? fullFinCardMap.get(finCardRef.getLong("id")) : null;
            DynamicObject assetBook = groupAssetBooks.get(groupKey);
            
            processOldTemplateLinkedChange(fieldEntries, changedFields, realCard, finCard, assetBook, groupKey, originalImportedFields);
        }
    }
    
    /**
     * 新模板联动变更：根据资产类别/原值/残值率/到账日期自动计算联动字段
     * <p>
     * 根据资产类别自动填充：财务卡片资产类别、是否折旧、附加折旧规则、折旧方法、净残值率、预计工作量
     * 根据原值和残值率自动计算：预留残值
     * 根据实物卡片到账日期自动填充：财务卡片资本化日期
     * </p>
     *
     * @param entry 分录数据
     * @param sourceEntry 源数据（用于判断哪些字段是导入的）
     * @param realCard 实物信息
     * @param finCard 财务信息（用于获取变更前值）
     * @param assetBook 资产账簿
     * @param aftPrefix 变更后字段前缀，定位O版或M版
     * @param befPrefix 变更前字段前缀，定位O版或M版
     */
    public void linkedChangeForNewTemplate(DynamicObject entry, JSONObject sourceEntry, 
            DynamicObject realCard, DynamicObject finCard, DynamicObject assetBook, String aftPrefix, String befPrefix) {
        
        // 获取分录行基准币种（O版或M版）
        String currencyKey = aftPrefix.startsWith("m") ? "m_basecurrency" : "o_basecurrency";
        // A prefix starting with "m" selects "m_basecurrency" and anything else selects
        // "o_basecurrency"; the currency is used only in the preresidual value calculation at step
        // 4.
        DynamicObject currency = entry.getDynamicObject(currencyKey);
        
        // 1. 联动变更实物卡片资产类别变更后
        DynamicObject aftRealAssetCat = entry.getDynamicObject(aftPrefix + "assetcat");
        // Both the new real-card category and a book are needed, because the policy is looked up
        // by book id and category id together.
        if (aftRealAssetCat != null && assetBook != null) {
            long newAssetCatId = aftRealAssetCat.getLong("id");
            AssetPolicyEntryModel policy = getPolicyByAssetCat(assetBook, newAssetCatId);
            if (policy != null) {
                // 如果变更项目包含资产类别，且源数据中没有该字段值，则联动变更
                if (hasChangeItem(FIN_ASSETCAT) && !hasImportedValue(sourceEntry, aftPrefix + "finassetcat")) {
                    // The before value is read from finCard whenever a linked field is written, so
                    // callers pass the card for every entry that can reach these branches.
                    entry.set(aftPrefix + "finassetcat", aftRealAssetCat);
                    entry.set(befPrefix + "finassetcat", finCard.getDynamicObject("assetcat"));
                }
                if (hasChangeItem(FIN_ISDEPRE) && !hasImportedValue(sourceEntry, aftPrefix + "isdepre")) {
                    // The policy stores a "no depreciation" flag, so it is inverted: getNoDepre
                    // true writes isdepre false.
                    entry.set(aftPrefix + "isdepre", !policy.getNoDepre());
                    entry.set(befPrefix + "isdepre", finCard.getBoolean("isdepre"));
                }
                if (hasChangeItem(FIN_ADDDEPRERULE) && !hasImportedValue(sourceEntry, aftPrefix + "adddeprerule")) {
                    entry.set(aftPrefix + "adddeprerule", policy.getAddDepreRule());
                    entry.set(befPrefix + "adddeprerule", finCard.getDynamicObject("adddeprerule"));
                }
                if (hasChangeItem(FIN_DEPREMETHOD) && !hasImportedValue(sourceEntry, aftPrefix + "depremethod")) {
                    entry.set(aftPrefix + "depremethod", policy.getDepreMethod());
                    entry.set(befPrefix + "depremethod", finCard.getDynamicObject("depremethod"));
                }
                if (hasChangeItem(FIN_RESIDUALRATE) && !hasImportedValue(sourceEntry, aftPrefix + "netresidualvalrate")) {
                    // Policy rates are percentages while the bill stores fractions: a policy rate
                    // of 5 becomes 0.05. Division by 100 always terminates, so no scale is needed.
                    BigDecimal residualRate = policy.getResidualValueRate().divide(new BigDecimal("100"));
                    entry.set(aftPrefix + "netresidualvalrate", residualRate);
                    entry.set(befPrefix + "netresidualvalrate", finCard.getBigDecimal("netresidualvalrate"));
                }
                if (hasChangeItem(FIN_PREUSINGAMOUNT) && !hasImportedValue(sourceEntry, aftPrefix + "preusingamount")) {
                    entry.set(aftPrefix + "preusingamount", policy.getPreUsingAmount());
                    entry.set(befPrefix + "preusingamount", finCard.getBigDecimal("preusingamount"));
                }
            }
        }
        
        // 2. 联动变更财务卡片资产类别变更后
        DynamicObject aftFinAssetCat = entry.getDynamicObject(aftPrefix + "finassetcat");
        // Reads finassetcat after step 1 may have filled it from the real-card category. When an
        // imported financial category differs from the real one, this step runs last, so its
        // policy values overwrite step 1's for every field that was not imported.
        if (aftFinAssetCat != null && assetBook != null) {
            long newAssetCatId = aftFinAssetCat.getLong("id");
            AssetPolicyEntryModel policy = getPolicyByAssetCat(assetBook, newAssetCatId);
            if (policy != null) {
                if (hasChangeItem(FIN_ISDEPRE) && !hasImportedValue(sourceEntry, aftPrefix + "isdepre")) {
                    entry.set(aftPrefix + "isdepre", !policy.getNoDepre());
                    entry.set(befPrefix + "isdepre", finCard.getBoolean("isdepre"));
                }
                if (hasChangeItem(FIN_ADDDEPRERULE) && !hasImportedValue(sourceEntry, aftPrefix + "adddeprerule")) {
                    entry.set(aftPrefix + "adddeprerule", policy.getAddDepreRule());
                    entry.set(befPrefix + "adddeprerule", finCard.getDynamicObject("adddeprerule"));
                }
                if (hasChangeItem(FIN_DEPREMETHOD) && !hasImportedValue(sourceEntry, aftPrefix + "depremethod")) {
                    entry.set(aftPrefix + "depremethod", policy.getDepreMethod());
                    entry.set(befPrefix + "depremethod", finCard.getDynamicObject("depremethod"));
                }
                if (hasChangeItem(FIN_RESIDUALRATE) && !hasImportedValue(sourceEntry, aftPrefix + "netresidualvalrate")) {
                    BigDecimal residualRate = policy.getResidualValueRate().divide(new BigDecimal("100"));
                    entry.set(aftPrefix + "netresidualvalrate", residualRate);
                    entry.set(befPrefix + "netresidualvalrate", finCard.getBigDecimal("netresidualvalrate"));
                }
                if (hasChangeItem(FIN_PREUSINGAMOUNT) && !hasImportedValue(sourceEntry, aftPrefix + "preusingamount")) {
                    entry.set(aftPrefix + "preusingamount", policy.getPreUsingAmount());
                    entry.set(befPrefix + "preusingamount", finCard.getBigDecimal("preusingamount"));
                }
            }
        }
        
        // 3. 联动变更实物卡片到账日期变更后
        Object aftAccountDate = entry.get(aftPrefix + "realaccountdate");
        // Copies the real card's new account date unchanged as the capitalisation date, but only
        // when that date is present and capitdate was not imported.
        if (aftAccountDate != null && hasChangeItem(FIN_CAPITDATE) && !hasImportedValue(sourceEntry, aftPrefix + "capitdate")) {
            entry.set(aftPrefix + "capitdate", aftAccountDate);
            entry.set(befPrefix + "capitdate", finCard.getDate("capitdate"));
        }
        
        // 4. 原值+残值自动计算预留残值
        if (hasChangeItem(FIN_PRERESIDUALVAL) && !hasImportedValue(sourceEntry, aftPrefix + "preresidualval")) {
            // 判断是否是原值或残值率变更
            boolean originalValChanged = hasImportedValue(sourceEntry, aftPrefix + "originalval");
            boolean residualRateChanged = hasImportedValue(sourceEntry, aftPrefix + "netresidualvalrate");
            // 如果残值率有变更，无论是导入的还是联动变更的，都计算预留残值
            if (!residualRateChanged) {
                // A rate that was not imported still counts as changed when the entry holds a
                // non-zero rate, which covers a rate filled in by steps 1 or 2; a null or zero
                // rate alone does not trigger a recalculation.
                BigDecimal aftRate = entry.getBigDecimal(aftPrefix + "netresidualvalrate");
                if (aftRate != null && aftRate.compareTo(BigDecimal.ZERO) != 0) {
                    residualRateChanged = true;
                }
            }
            // Recalculates only when the original value was imported or a usable rate exists;
            // otherwise the preresidual value is left untouched.
            if (originalValChanged || residualRateChanged) {
                // 获取原值（优先使用变更后的值，如果没有则使用变更前的值）
                BigDecimal originalVal = getOriginalVal(entry, finCard, aftPrefix);
                // 获取残值率
                BigDecimal aftRate = entry.getBigDecimal(aftPrefix + "netresidualvalrate");
                // The rate is resolved in order: entry rate, then card rate, then the policy of
                // the real card's category, always as a percentage. For example, an entry rate of
                // 0.05 yields 5.
                BigDecimal ratePercent = getResidualRatePercent(aftRate, finCard, assetBook, realCard);
                
                // calcPreResidualVal takes the rate as a percentage, which is why
                // getResidualRatePercent converts the stored fractions before this call.
                BigDecimal preResidualVal = FinCardValCalc.calcPreResidualVal(originalVal, ratePercent, currency);
                entry.set(aftPrefix + "preresidualval", preResidualVal);
                // The before value comes from the card's current preresidual value, so the bill
                // shows the old and new amounts side by side.
                entry.set(befPrefix + "preresidualval", finCard.getBigDecimal("preresidualval"));
            }
        }
    }
    
    /**
     * 处理旧模板中一个分组的联动变更
     */
    private void processOldTemplateLinkedChange(DynamicObjectCollection fieldEntries, Set<String> changedFields,
            DynamicObject realCard, DynamicObject finCard, DynamicObject assetBook, String groupKey,
            Map<String, Set<String>> originalImportedFields) {
        
        // 从同组分录中获取是否调整折旧和计提截至日期
        Boolean isAdjustDepre = null;
        // Both values are taken from the first row of the group; if that row holds none, they stay
        // null and addFieldEntry leaves the new rows' columns unset.
        Date bizDate = null;
        
        // 找到该组的任意一条分录来获取调整折旧和计提截至日期
        for (DynamicObject entry : fieldEntries) {
            DynamicObject entryRealCard = entry.getDynamicObject("realcard1");
            DynamicObject entryDepUse = entry.getDynamicObject("depreuse1");
            if (entryRealCard == null || entryDepUse == null) {
                continue;
            }
            String entryGroupKey = entryRealCard.getLong("id") + "_" + entryDepUse.getLong("id");
            if (groupKey.equals(entryGroupKey)) {
                // 找到同组的任意一条分录，获取调整折旧和计提截至日期
                isAdjustDepre = entry.getBoolean("isadjustdepre1");
                bizDate = entry.getDate("bizdate1");
                break;
            }
        }
        
        // 获取基础币别（从分组的任意一条分录中获取）
        DynamicObject currency = null;
        // A second scan of the same group, stopping at the same first matching row, to read its
        // base currency for the preresidual calculation in scenario 4.
        for (DynamicObject entry : fieldEntries) {
            DynamicObject entryRealCard = entry.getDynamicObject("realcard1");
            DynamicObject entryDepUse = entry.getDynamicObject("depreuse1");
            if (entryRealCard == null || entryDepUse == null) {
                continue;
            }
            String entryGroupKey = entryRealCard.getLong("id") + "_" + entryDepUse.getLong("id");
            if (groupKey.equals(entryGroupKey)) {
                currency = entry.getDynamicObject("basecurrency1");
                break;
            }
        }
        
        // 获取该组原始导入的字段集合
        Set<String> originalFields = originalImportedFields.getOrDefault(groupKey, new HashSet<>());
        
        // 场景1: 实物卡片资产类别变更
        // 条件：
        // 1. 如果 original_imported_fields 有该字段，说明是导入的，跳过（不进行联动变更）
        // 2. 如果 original_imported_fields 没有该字段，说明是联动变更添加的，按新值产生
        if (changedFields.contains(REAL_ASSETCAT)) {
            if (assetBook != null) {
                // The category after value is parsed as a long id; a missing or non-numeric value
                // gives 0, which the next check rejects.
                long newAssetCatId = getAfterValueLongFromEntries(fieldEntries, groupKey, REAL_ASSETCAT);
                if (newAssetCatId > 0) {
                    AssetPolicyEntryModel policy = getPolicyByAssetCat(assetBook, newAssetCatId);
                    if (policy != null) {
                        // Passing true also allows a financial-category row, copied from the
                        // real-card category, to be added.
                        applyPolicyLinkedChange(fieldEntries, realCard, finCard, changedFields, originalFields, 
                            policy, isAdjustDepre, bizDate, true, groupKey);
                    }
                }
            }
        }
        
        // 场景2: 财务卡片资产类别变更（直接触发，不受实物卡片资产类别填写情况影响）
        // 条件：
        // 1. 如果 original_imported_fields 有该字段，说明是导入的，跳过（不进行联动变更）
        // 2. 如果 original_imported_fields 没有该字段，说明是联动变更添加的，按新值产生
        if (changedFields.contains(FIN_ASSETCAT)) {
            if (assetBook != null) {
                long newAssetCatId = getAfterValueLongFromEntries(fieldEntries, groupKey, FIN_ASSETCAT);
                if (newAssetCatId > 0) {
                    AssetPolicyEntryModel policy = getPolicyByAssetCat(assetBook, newAssetCatId);
                    if (policy != null) {
                        applyPolicyLinkedChange(fieldEntries, realCard, finCard, changedFields, originalFields, 
                            policy, isAdjustDepre, bizDate, false, groupKey);
                    }
                }
            }
        }
        
        // 场景3: 实物卡片到账日期变更
        // 条件：变更项目包含资本化日期，且旧模板行中没有资本化日期变更项
        if (changedFields.contains(REAL_ACCOUNTDATE) && hasChangeItem(FIN_CAPITDATE) && !changedFields.contains(FIN_CAPITDATE)) {
            Object aftAccountDate = getAfterValueObjFromEntries(fieldEntries, groupKey, REAL_ACCOUNTDATE);
            if (aftAccountDate != null) {
                addFieldEntry(fieldEntries, realCard, finCard, FIN_CAPITDATE, aftAccountDate, isAdjustDepre, bizDate, groupKey);
            }
        }
        
        // 场景4: 原值或残值率变更 -> 联动变更预留残值
        // 条件：
        // 1. 如果 original_imported_fields 有该字段，直接跳过
        // 2. 如果 original_imported_fields 没有该字段，添加一行，原值/净残值率都取分组行的变更后值
        // 注意：原始导入的字段集合是快照，不会被修改
        if (hasChangeItem(FIN_PRERESIDUALVAL) && !originalFields.contains(FIN_PRERESIDUALVAL)) {
            // 每次都重新从 fieldEntries 提取最新的字段集合
            // 原因是前面的场景（资产类别、到账日期等）会联动变更并添加行到 fieldEntries
            // 这些新增的行可能包含原值或残值率的变更，因此需要重新提取
            Set<String> latestChangedFields = new HashSet<>();
            for (DynamicObject entry : fieldEntries) {
                DynamicObject entryRealCard = entry.getDynamicObject("realcard1");
                DynamicObject entryDepUse = entry.getDynamicObject("depreuse1");
                if (entryRealCard == null || entryDepUse == null) {
                    continue;
                }
                String entryGroupKey = entryRealCard.getLong("id") + "_" + entryDepUse.getLong("id");
                if (groupKey.equals(entryGroupKey)) {
                    String field = entry.getString("field");
                    latestChangedFields.add(field);
                }
            }
            
            // These flags include rows that the earlier scenarios appended, such as a residual
            // rate linked from a category policy.
            boolean originalValChanged = latestChangedFields.contains(FIN_ORIGINALVAL);
            boolean residualRateChanged = latestChangedFields.contains(FIN_RESIDUALRATE);
            
            if (originalValChanged || residualRateChanged) {
                // 获取原值（优先使用变更后的值，如果没有则使用变更前的值）
                BigDecimal originalVal = getAfterValueFromEntries(fieldEntries, groupKey, FIN_ORIGINALVAL);
                // A missing or zero after value falls back to the card's current original value,
                // and to zero when the group has no card.
                if (originalVal == null || originalVal.compareTo(BigDecimal.ZERO) == 0) {
                    originalVal = finCard != null ? finCard.getBigDecimal("originalval") : BigDecimal.ZERO;
                }
                // 获取残值率
                BigDecimal aftRate = getAfterValueFromEntries(fieldEntries, groupKey, FIN_RESIDUALRATE);
                // aftRate is a fraction from the rows or null; getResidualRatePercent then falls
                // back to the card rate or the policy percentage.
                BigDecimal ratePercent = getResidualRatePercent(aftRate, finCard, assetBook, realCard);
                // The result is appended as its own row, so its after value is written with
                // toPlainString by addFieldEntry.
                BigDecimal preResidualVal = FinCardValCalc.calcPreResidualVal(originalVal, ratePercent, currency);
                
                // 添加预留残值字段到fieldEntries
                addFieldEntry(fieldEntries, realCard, finCard, FIN_PRERESIDUALVAL, preResidualVal, isAdjustDepre, bizDate, groupKey);
            }
        }
        
    }
    
    /**
     * 应用政策联动变更
     */
    private void applyPolicyLinkedChange(DynamicObjectCollection fieldEntries, DynamicObject realCard,
            DynamicObject finCard, Set<String> changedFields, Set<String> originalFields, AssetPolicyEntryModel policy,
            Boolean isAdjustDepre, Date bizDate, boolean includeFinCat,String groupKey) {
        // 只有 changeItemFields 中包含对应字段时才生成联动变更
        // 且导入的字段集合（originalFields）中没有该字段时才联动变更
        if (includeFinCat && hasChangeItem(FIN_ASSETCAT) && !originalFields.contains(FIN_ASSETCAT)) {
            // 如果当前变更的字段中已经有财务卡片资产类别，跳过避免重复
            // 否则按新值产生
            if (changedFields.add(FIN_ASSETCAT)) {
                // The financial category takes the raw after value of the real-card category row,
                // so both rows carry the same category value.
                Object aftAssetCat = getAfterValueObjFromEntries(fieldEntries, groupKey, REAL_ASSETCAT);
                addFieldEntry(fieldEntries, realCard, finCard, FIN_ASSETCAT, aftAssetCat, isAdjustDepre, bizDate, groupKey);
            }
        }
        
        // changedFields.add both tests and records the field: it returns true only the first time.
        // Because it is evaluated last, the set grows only when the other checks pass, and each
        // field gets at most one added row per group across scenarios 1 and 2.
        if (hasChangeItem(FIN_ISDEPRE) && !originalFields.contains(FIN_ISDEPRE) && changedFields.add(FIN_ISDEPRE)) {
            addFieldEntry(fieldEntries, realCard, finCard, FIN_ISDEPRE, !policy.getNoDepre(), isAdjustDepre, bizDate, groupKey);
        }
        if (hasChangeItem(FIN_ADDDEPRERULE) && !originalFields.contains(FIN_ADDDEPRERULE) && changedFields.add(FIN_ADDDEPRERULE)) {
            // The policy's ids are passed here, and addFieldEntry turns them into strings with
            // toString.
            addFieldEntry(fieldEntries, realCard, finCard, FIN_ADDDEPRERULE, policy.getAddDepreRuleId(), isAdjustDepre, bizDate, groupKey);
        }
        if (hasChangeItem(FIN_DEPREMETHOD) && !originalFields.contains(FIN_DEPREMETHOD) && changedFields.add(FIN_DEPREMETHOD)) {
            addFieldEntry(fieldEntries, realCard, finCard, FIN_DEPREMETHOD, policy.getDepreMethodId(), isAdjustDepre, bizDate, groupKey);
        }

        // 预计残值在计算预计残值时获取
        if (hasChangeItem(FIN_RESIDUALRATE) && !originalFields.contains(FIN_RESIDUALRATE) && changedFields.add(FIN_RESIDUALRATE)) {
            // Percent to fraction, the same as in the new-template path: a policy rate of 3 is
            // stored as 0.03.
            BigDecimal residualRate = policy.getResidualValueRate().divide(new BigDecimal("100"));
            addFieldEntry(fieldEntries, realCard, finCard, FIN_RESIDUALRATE, residualRate, isAdjustDepre, bizDate, groupKey);
        }
        if (hasChangeItem(FIN_PREUSINGAMOUNT) && !originalFields.contains(FIN_PREUSINGAMOUNT) && changedFields.add(FIN_PREUSINGAMOUNT)) {
            // The expected usage amount is stored as given by the policy, with no unit conversion.
            addFieldEntry(fieldEntries, realCard, finCard, FIN_PREUSINGAMOUNT, policy.getPreUsingAmount(), isAdjustDepre, bizDate, groupKey);
        }
    }
    
    /**
     * 添加新的field entry
     * 
     * @param fieldEntries 分录集合
     * @param realCard 实物卡片
     * @param finCard 财务卡片
     * @param field 字段名称
     * @param afterValue 变更后值
     * @param isAdjustDepre 是否调整折旧
     * @param bizDate 计提截至日期
     * @param groupKey 分组key，用于查找对应的分组行（包含realCard和depUse的ID）
     */
    private void addFieldEntry(DynamicObjectCollection fieldEntries, DynamicObject realCard, DynamicObject finCard,
            String field, Object afterValue, Boolean isAdjustDepre, Date bizDate, String groupKey) {
        // 根据groupKey查找对应的分组行，获取depUse和finCardRef
        DynamicObject depUse = null;
        // The depreciation use and fincard1 reference are copied from the group's first row. With
        // a null realCard they stay null, and because the new row then has no depreuse1, every
        // later group scan skips it.
        DynamicObject finCardRef = null;
        
        if (realCard != null) {
            // 查找对应的分录行（从fieldEntries中查找具有相同realCard和depUse的行）
            for (DynamicObject entry : fieldEntries) {
                DynamicObject entryRealCard = entry.getDynamicObject("realcard1");
                DynamicObject entryDepUse = entry.getDynamicObject("depreuse1");
                if (entryRealCard != null && entryDepUse != null) {
                    String entryGroupKey = entryRealCard.getLong("id") + "_" + entryDepUse.getLong("id");
                    if (groupKey.equals(entryGroupKey)) {
                        // 找到同组的第一个分录行，获取depUse和finCardRef
                        depUse = entryDepUse;
                        finCardRef = entry.getDynamicObject("fincard1");
                        break;
                    }
                }
            }
        }
        
        // The row is appended at the end, and seq becomes the new size: a collection of 4 rows
        // grows to 5, and the new row gets seq 5.
        DynamicObject newEntry = fieldEntries.addNew();
        newEntry.set("seq", fieldEntries.size());
        newEntry.set("realcard1", realCard);
        newEntry.set("depreuse1", depUse);
        newEntry.set("fincard1", finCardRef);
        newEntry.set("field", field);
        
        // 变更前值转为字符串
        Object beforeValue = getBeforeValueFromCard(finCard, realCard, field);
        // Booleans become "1" or "0", BigDecimals use toPlainString so no exponent appears (1E+3
        // is written as "1000"), and other values use toString. A null before value leaves the
        // column unset.
        if (beforeValue != null) {
            if (beforeValue instanceof Boolean) {
                newEntry.set("beforevalue", Boolean.TRUE.equals(beforeValue) ? "1" : "0");
            } else if (beforeValue instanceof BigDecimal) {
                newEntry.set("beforevalue", ((BigDecimal) beforeValue).toPlainString());
            } else {
                String beforeStr = beforeValue.toString();
                newEntry.set("beforevalue", beforeStr);
            }
        }
        
        // 变更后值转为字符串
        if (afterValue != null) {
            // The same encoding as for the before value; getAfterValueFromEntries and
            // getAfterValueLongFromEntries later parse these strings back, so the numeric formats
            // must stay parseable.
            if (afterValue instanceof Boolean) {
                newEntry.set("aftervalue", Boolean.TRUE.equals(afterValue) ? "1" : "0");
            } else if (afterValue instanceof BigDecimal) {
                newEntry.set("aftervalue", ((BigDecimal) afterValue).toPlainString());
            } else {
                String afterStr = afterValue.toString();
                newEntry.set("aftervalue", afterStr);
            }
        }
        
        // 有值时才设置调整折旧和计提截至日期
        if (isAdjustDepre != null) {
            // Only rows that found a value in their group copy it, so the defaults of the new row
            // stay in place otherwise.
            newEntry.set("isadjustdepre1", isAdjustDepre);
        }
        
        if (bizDate != null) {
            newEntry.set("bizdate1", bizDate);
        }
    }
    
    /**
     * 根据索引获取源数据中对应的sourceEntry
     * 用于新模板联动变更时的索引查找
     * 
     * @param sourceObj 源数据数组
     * @param index 分录索引
     * @return 对应的sourceEntry JSONObject，如果不存在则返回null
     */
    public JSONObject getSourceEntry(Object sourceObj, int index) {
        // Accepts a fastjson JSONArray, checked first so its own getJSONObject is used, or any
        // List. A negative or out-of-range index, or a list item that is not a JSONObject, yields
        // null.
        if (sourceObj == null) {
            return null;
        }
        if (sourceObj instanceof JSONArray) {
            JSONArray array = (JSONArray) sourceObj;
            if (index >= 0 && index < array.size()) {
                return array.getJSONObject(index);
            }
        } else  if (sourceObj instanceof List) {
            List<?> list = (List<?>) sourceObj;
            if (index >= 0 && index < list.size()) {
                Object item = list.get(index);
                if (item instanceof JSONObject) {
                    return (JSONObject) item;
                }
            }
        }
        return null;
    }
    
    /**
     * 判断sourceEntry中是否有指定字段的value值（即该字段是导入的）
     * 
     * @param sourceEntry 源数据分录
     * @param fieldKey 字段key
     * @return true表示该字段有value值，是导入的；false表示该字段没有value或为空，是联动变更添加的
     */
    private boolean hasImportedValue(JSONObject sourceEntry, String fieldKey) {
        // A null source entry means nothing was imported, so every linked field is allowed. A key
        // that is present but mapped to JSON null also counts as not imported.
        if (sourceEntry == null) {
            return false;
        }
        // 检查key是否存在且value不为空
        return sourceEntry.containsKey(fieldKey) && sourceEntry.get(fieldKey) != null;
    }
    
    /**
     * 判断变更项目字段是否在当前变更单类型关联的变更项目中
     * 
     * @param field 字段名（如 "fa_card_fin.isdepre"）
     * @return true表示该字段在变更项目中，需要处理联动变更；false表示不需要处理
     */
    private boolean hasChangeItem(String field) {
        // A null set is treated the same as an empty one, so no field counts as a change item.
        return changeItemFields != null && changeItemFields.contains(field);
    }
    
    
    /**
     * 根据折旧范围ID从books Map中获取资产账簿
     * 
     * @param depUseId 折旧范围ID
     * @return 资产账簿实体，如果找不到则返回null
     */
    public DynamicObject getAssetBookByDepUse(long depUseId) {
        // A linear scan that returns the first book, in map iteration order, whose depreuse id
        // matches; null books and books without depreuse are skipped.
        if (this.books == null || this.books.isEmpty()) {
            return null;
        }
        
        for (Map.Entry<Object, DynamicObject> bookEntry : this.books.entrySet()) {
            DynamicObject book = bookEntry.getValue();
            if (book != null) {
                DynamicObject depUse = book.getDynamicObject("depreuse");
                if (depUse != null && depUse.getLong("id") == depUseId) {
                    return book;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 获取残值率（百分比）
     * 优先级：
     * 1. aftRate（联动变更后的残值率，小数形式，需转换为百分比）
     * 2. finCard.netresidualvalrate（财务卡片上的原有残值率，小数形式，需转换为百分比）
     * 3. policyEntry.netresidualvalrate（政策条目上的残值率，百分比形式，直接使用）
     * 
     * @param aftRate 联动变更后的残值率（小数形式，如 0.05000）
     * @param finCard 财务卡片实体
     * @param assetBook 资产账簿实体
     * @param realCard 实物卡片实体
     * @return 残值率（百分比形式，如 5.000000）
     */
    private BigDecimal getResidualRatePercent(BigDecimal aftRate, DynamicObject finCard, 
            DynamicObject assetBook, DynamicObject realCard) {
        // 1. 优先使用变更后的残值率（小数形式，如 0.05000）
        if (aftRate != null && aftRate.compareTo(BigDecimal.ZERO) != 0) {
            // 转换为百分比形式
            return aftRate.multiply(new BigDecimal("100"));
        }
        
        // 2. 如果变更后的残值率为空，从财务卡片上获取原有残值率（小数形式）
        if (finCard != null) {
            // A rate of zero, at this level and at the entry level above, counts as absent and
            // falls through, so an explicit zero rate is replaced by the next source.
            BigDecimal cardRate = finCard.getBigDecimal("netresidualvalrate");
            if (cardRate != null && cardRate.compareTo(BigDecimal.ZERO) != 0) {
                // 转换为百分比形式
                return cardRate.multiply(new BigDecimal("100"));
            }
        }
        
        // 3. 如果财务卡片上的残值率也为空，从政策条目上获取残值率（百分比形式）
        if (assetBook != null && realCard != null) {
            // The last fallback uses the real card's current category, not the changed one, and
            // returns the policy rate unconverted because the policy already stores a percentage.
            DynamicObject assetCat = realCard.getDynamicObject("assetcat");
            if (assetCat != null) {
                AssetPolicyEntryModel policyEntry = 
                    AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBook.getLong("id"), assetCat.getLong("id"));
                if (policyEntry != null) {
                    // 政策条目上的残值率是百分比形式，直接返回
                    return policyEntry.getResidualValueRate();
                }
            }
        }
        
        // 4. 如果都没有，返回0
        return BigDecimal.ZERO;
    }
    
    /**
     * 获取原值（优先使用变更后的值，如果没有则使用变更前的值）
     * 
     * @param entry 变更单分录
     * @param finCard 财务卡片实体（变更前的值）
     * @param aftPrefix 变更后字段前缀
     * @return 原值，如果都为空则返回ZERO
     */
    private BigDecimal getOriginalVal(DynamicObject entry, DynamicObject finCard, String aftPrefix) {
        // 优先使用变更后的值
        BigDecimal aftOriginalVal = entry.getBigDecimal(aftPrefix + "originalval");
        // A zero after value counts as absent, so the card's value is used; with no card the
        // result is zero.
        if (aftOriginalVal != null && aftOriginalVal.compareTo(BigDecimal.ZERO) != 0) {
            return aftOriginalVal;
        }
        // 如果变更后的值为空，使用变更前的值
        if (finCard != null) {
            return finCard.getBigDecimal("originalval");
        }
        return BigDecimal.ZERO;
    }
    
    /**
     * 根据资产类别从资产账簿中获取政策
     * 
     * @param assetBook 资产账簿
     * @param assetCatId 资产类别ID
     * @return 资产政策，如果无效则返回null
     */
    private AssetPolicyEntryModel getPolicyByAssetCat(DynamicObject assetBook, long assetCatId) {
        // Rejecting ids of 0 or less also filters out the 0 that getAfterValueLongFromEntries
        // returns on missing or unparsable text.
        if (assetBook == null || assetCatId <= 0) {
            return null;
        }
        return AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBook.getLong("id"), assetCatId);
    }
    
    /**
     * 从fieldentry中获取变更后值
     */
    private BigDecimal getAfterValueFromEntries(DynamicObjectCollection fieldEntries, String groupKey, String field) {
        // Returns the first matching row with non-empty text; a matching row with an empty after
        // value is skipped and the search goes on to later rows.
        for (DynamicObject entry : fieldEntries) {
            DynamicObject entryRealCard = entry.getDynamicObject("realcard1");
            DynamicObject entryDepUse = entry.getDynamicObject("depreuse1");
            if (entryRealCard == null || entryDepUse == null) {
                continue;
            }
            String entryGroupKey = entryRealCard.getLong("id") + "_" + entryDepUse.getLong("id");
            if (groupKey.equals(entryGroupKey) && field.equals(entry.getString("field"))) {
                String afterValue = entry.getString("aftervalue");
                if (afterValue != null && !afterValue.isEmpty()) {
                    return new BigDecimal(afterValue);
                }
            }
        }
        return null;
    }
    
    /**
     * 从fieldentry中获取变更后值（Object类型）
     */
    private Object getAfterValueObjFromEntries(DynamicObjectCollection fieldEntries, String groupKey, String field) {
        // Unlike the numeric readers, this returns the first matching row's raw column even when
        // it is null or empty, without skipping to later rows.
        for (DynamicObject entry : fieldEntries) {
            DynamicObject entryRealCard = entry.getDynamicObject("realcard1");
            DynamicObject entryDepUse = entry.getDynamicObject("depreuse1");
            if (entryRealCard == null || entryDepUse == null) {
                continue;
            }
            String entryGroupKey = entryRealCard.getLong("id") + "_" + entryDepUse.getLong("id");
            if (groupKey.equals(entryGroupKey) && field.equals(entry.getString("field"))) {
                return entry.get("aftervalue");
            }
        }
        return null;
    }
    
    /**
     * 从fieldentry中获取变更后字段值（Long类型，用于资产类别ID）
     */
    private long getAfterValueLongFromEntries(DynamicObjectCollection fieldEntries, String groupKey, String field) {
        for (DynamicObject entry : fieldEntries) {
            DynamicObject entryRealCard = entry.getDynamicObject("realcard1");
            DynamicObject entryDepUse = entry.getDynamicObject("depreuse1");
            if (entryRealCard == null || entryDepUse == null) {
                continue;
            }
            String entryGroupKey = entryRealCard.getLong("id") + "_" + entryDepUse.getLong("id");
            if (groupKey.equals(entryGroupKey) && field.equals(entry.getString("field"))) {
                // A parse failure returns 0 at once, without looking at later rows of the same
                // field.
                String afterValue = entry.getString("aftervalue");
                if (afterValue != null && !afterValue.isEmpty()) {
                    try {
                        return Long.parseLong(afterValue);
                    } catch (NumberFormatException e) {
                        return 0L;
                    }
                }
            }
        }
        return 0L;
    }
    
    /**
     * 从fieldentry中获取折旧范围ID
     */
    private long getDepUseIdFromEntries(DynamicObjectCollection fieldEntries, DynamicObject realCard) {
        // Matches on the real card alone, so when a card appears with several depreciation uses,
        // the first row's use is returned.
        if (realCard == null) {
            return 0L;
        }
        long realCardId = realCard.getLong("id");
        for (DynamicObject entry : fieldEntries) {
            DynamicObject entryRealCard = entry.getDynamicObject("realcard1");
            DynamicObject entryDepUse = entry.getDynamicObject("depreuse1");
            if (entryRealCard != null && entryDepUse != null && entryRealCard.getLong("id") == realCardId) {
                return entryDepUse.getLong("id");
            }
        }
        return 0L;
    }
    
    /**
     * 检查是否有任何字段需要联动变更
     * 如果没有需要联动变更的场景，则跳过联动变更处理，避免不必要的数据库查询
     */
    private boolean hasAnyLinkedChangeScenario(Map<String, Set<String>> groupChangedFields) {
        // Coarser than the checks in processOldTemplateLinkedChange: any category change counts,
        // whatever the book or change items, so the card query may run and still add no rows. It
        // returns on the first group that qualifies.
        for (Set<String> changedFields : groupChangedFields.values()) {
            // 场景1: 原值+残值联动变更
            if (changedFields.contains(FIN_ORIGINALVAL) && hasChangeItem(FIN_PRERESIDUALVAL)) {
                return true;
            }
            if (changedFields.contains(FIN_RESIDUALRATE) && hasChangeItem(FIN_PRERESIDUALVAL)) {
                return true;
            }
            // 场景2: 到账日期联动变更
            if (changedFields.contains(REAL_ACCOUNTDATE) && hasChangeItem(FIN_CAPITDATE)) {
                return true;
            }
            // 场景3: 资产类别相关联动变更
            if (changedFields.contains(REAL_ASSETCAT)) {
                return true;
            }
            if (changedFields.contains(FIN_ASSETCAT)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 获取字段的变更前值
     *
     * @param finCard 财务卡片
     * @param realCard 实物卡片
     * @param field 字段名（格式：topic.number）
     * @return 变更前值
     */
    private Object getBeforeValueFromCard(DynamicObject finCard, DynamicObject realCard, String field) {
        if (field == null) {
            return null;
        }

        // The key is split at the literal dot: "fa_card_fin.isdepre" gives topic "fa_card_fin" and
        // number "isdepre".
        String[] parts = field.split("\\.");
        // A key with no dot or more than one dot yields no before value.
        if (parts.length != 2) {
            return null;
        }

        String topic = parts[0];
        String number = parts[1];

        if ("fa_card_fin".equals(topic) && finCard != null) {
            // The property is checked on the card's type first, so a name that the card does not
            // carry yields null instead of an error from get.
            if (finCard.getDynamicObjectType().getProperties().containsKey(number)) {
                return finCard.get(number);
            }
        } else if ("fa_card_real".equals(topic) && realCard != null) {
            if (realCard.getDynamicObjectType().getProperties().containsKey(number)) {
                return realCard.get(number);
            }
        }

        return null;
    }
}
