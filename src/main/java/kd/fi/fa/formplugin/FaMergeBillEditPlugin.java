/*
 * Drives the edit form of a fixed-asset merge bill. Each row of the in entry stands for one
 * depreciation use of the organisation's asset books, and it nests an out entry listing the source
 * real cards merged into the in card. A new bill gets one in row per asset book. Picking the in
 * card (realcard) fills the real card and financial card columns of every in row, while the out
 * toolbar button opens a card list whose selection is appended as out rows under every in row,
 * with amounts read from financial cards valid in each book's current period. After inserts and
 * deletes the out amounts are summed back into their in row, and two page-cache entries carry
 * state between events: a flag set in closedCallBack and read in propertyChanged, and the card ids
 * captured in beforeDeleteRow and consumed in afterDeleteRow.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.FinCardValCalc;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaFormCurPeriodBizUtils;
import kd.fi.fa.utils.FaQFilter;

public class FaMergeBillEditPlugin extends AbstractBillPlugIn {

    /**
     * Toolbar item key of the out entry's add-row button; itemClick opens the real card list only
     * for this key.
     */
    private static final String OUT_ADD_ROW = "out_add_row";
    /**
     * Action id of the close callback for the out-entry card list; closedCallBack turns the
     * selected rows into out rows under every in row.
     */
    private static final String CALL_BACK_REAL_CARD_FORM_OUT = "callBackRealCardFormOut";
    /**
     * 工具栏字段key
     */
    private static final String OUT_TOOL_BAR_AP = "out_toolbarap";
    /**
     * Action id of the close callback attached to the realcard F7; closedCallBack sets the in card
     * from the first selected row.
     */
    private static final String CALL_BACK_REAL_CARD_FORM_IN = "callBackRealCardFormIn";
    /**
     * Page cache key for a flag put by closedCallBack just before realcard is set; while it is
     * present inCardPropertyChanged skips its card checks, and it is removed once the in entry is
     * filled.
     */
    private static final String IN_CARD_F7_FLAG_CACHE = "inCardF7FlagCache";
    /**
     * Batch size for the chunked loads in queryRealCardMap, queryFinBaseCardMap and
     * queryFinCardList. The counter is checked before it is incremented, so the first batch holds
     * 1999 ids and later ones 2000; for example 4500 ids are loaded as 1999, 2000 and 501.
     */
    private static final int BATCH_SELECT_NUM = 1999;
    /**
     * Columns selected when loading fa_card_fin in queryFinCardList; every amount, period and
     * grouping key read in insertOutEntryData and getFinCardByReal must appear here. The out
     * residual rate is read from the financial base card instead, so it is not listed.
     */
    private static final String[] FIELD_ARR = new String[]{"id", "realcard", "currency", "number", "originalval", "accumdepre", "decval", "netamount", "preresidualval", "preusingamount", "assetbook", "depreuse", "isneeddepre", "period", "bizperiod", "endperiod", "monthdepre", "networth", "addupyeardepre", "depremethod", "assetcat", "isdynamic", "monthorigvalchg", "monthdeprechg", "yearorigvalchg"};
    /**
     * Page cache key holding, as JSON, the real card master ids of out rows about to be deleted;
     * beforeDeleteRow writes it and afterDeleteRow reads it.
     */
    private static final String OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY = "outEntryDeleteRealCardIdsKey";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults are set here, before binding, so that afterBindData finds them when it locks
        // the type field.
        this.initValue();
    }

    /**
     * 设置默认值
     */
    private void initValue() {
        // New bills always start with type "1"; afterBindData then disables the field, so users
        // cannot change it on the form.
        this.getModel().setValue("type", "1");
    }

    /**
     * 设置合并业务日期
     */
    private void setMergeDate() {
        // The last argument tells the helper whether the bill is being created; this method is
        // only called for new bills.
        FaBizUtils.setDate(this.getView(), "mergedate", (DateEdit) this.getControl("mergedate"),
                false, this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs for new and existing bills alike, so type is locked in every status.
        this.getView().setEnable(false,  "type");
        DynamicObject mergeBill = this.getModel().getDataEntity();
        // The org is read without a null check; both the book setup and the period check below
        // depend on it.
        DynamicObject org = mergeBill.getDynamicObject("org");
        long orgId = org.getLong("id");
        boolean isNew = this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW);
        // Only a new bill rebuilds the in entry from the asset books, because setAssetBook clears
        // the existing rows.
        if (isNew) {
            setAssetBook(orgId);
            // 默认业务日期
            this.setMergeDate();
        }
        // The current-period check runs on every open and only shows a notification; it does not
        // block editing.
        String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId, false);
        if (msg != null) {
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * Rebuilds the in entry as one row per asset book of the org, in the order the helper returns
     * them, each row holding only that book's depreuse.
     */
    private void setAssetBook(Long orgId) {
        DynamicObject mergeBill = this.getModel().getDataEntity(true);
        // orgId is null only when a caller passes null; afterBindData always passes a value.
        if (orgId == null) {
            orgId = mergeBill.getLong(Fa.id("org"));
        }
        List<DynamicObject> bookList = FaBizUtils.loadAssetBookByOrgOrder(orgId);
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        // Existing rows are discarded, including any out rows nested under them.
        inEntryEntity.clear();
        DynamicObject curPeriod = null;
        for (DynamicObject book : bookList) {
            DynamicObject inEntry = inEntryEntity.addNew();
            inEntry.set("indepreuse", book.getDynamicObject("depreuse"));
            // The merge period comes from the first book in list order that has a current period;
            // later books do not override it, so books A and B with periods P1 and P2 give P1.
            if (curPeriod == null) {
                curPeriod = book.getDynamicObject("curperiod");
            }
        }
        this.getModel().setValue("mergeperiod", curPeriod);
        this.getView().updateView("inentryentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both tbmain and the out toolbar route to itemClick, which acts only on OUT_ADD_ROW.
        this.addItemClickListeners("tbmain", OUT_TOOL_BAR_AP);
        // org
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this::beforeF7OrgSelect);
        // realcard
        BasedataEdit realCardEdit = this.getView().getControl("realcard");
        // The realcard F7 gets its close callback and its exclusion filter in
        // beforeF7RealCardSelect.
        realCardEdit.addBeforeF7SelectListener(this::beforeF7RealCardSelect);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        // 属性名称
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined, so a change spanning several rows is
        // handled for its first row only.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "org":
                // 组织变更 清空表体信息
                if (changeData == null || changeData.getNewValue() == null) {
                    // 清空子表返回的数据
                    model.deleteEntryData("inentryentity");
                    model.deleteEntryData("outentryentity");
                }
                break;
            // 转入卡片
            case "realcard":
                inCardPropertyChanged(model, changeData);
                break;
            case "outfincard": {
                int rowIndex = changeData.getRowIndex();
                DynamicObject newCard = (DynamicObject) changeData.getNewValue();
                // The new financial card's residual rate is copied into the same out row; a null
                // card gives zero.
                onFinCardChanged(rowIndex, newCard, "outnetresidualvalrate");
                break;
            }
            case "innetresidualvalrate": {
                int rowIndex = changeData.getRowIndex();
                // Changing an in rate recomputes the expected residual value of that in row only.
                recalcInPreResidualVal(rowIndex);
                break;
            }
            default: break;
        }
    }

    private void inCardPropertyChanged(IDataModel model, ChangeData changeData) {
        // A null new value, for example after a failed check below resets realcard, takes the else
        // branch and clears the card columns of the in entry.
        if (changeData != null && changeData.getNewValue() != null) {
            DynamicObject realDy = (DynamicObject) changeData.getNewValue();
            String f7Flag = this.getView().getPageCache().get(IN_CARD_F7_FLAG_CACHE);
            // The checks run only when the flag is absent; a value set from closedCallBack, which
            // puts the flag first, goes straight to filling the in entry.
            if (f7Flag == null && realDy != null) {
                List<String> leaseFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
                String sourceFlag = realDy.getString("sourceflag");
                // 判断卡片来源是否是租赁合同
                if (leaseFlag.contains(sourceFlag)) {
                    // Lease-contract cards are rejected first. Resetting realcard re-enters
                    // propertyChanged with null, which clears the in entry.
                    FaUtils.showErrorIsLeaseContractCardMsg(1, null, realDy, this.getView());
                    getModel().setValue("realcard", null);
                    return;
                }
                // The remaining checks take a set, so the single id is wrapped.
                Set<Long> cardIds = new HashSet<>(2);
                cardIds.add(realDy.getLong("id"));
                String msg = FaUtils.checkRealCardBizStatus(cardIds);
                // A business-status message stops here without resetting realcard or filling the
                // in entry.
                if (!msg.isEmpty()) {
                    this.getView().showErrorNotification(msg);
                    return;
                }
                // 查询实时的卡片
                Set<Long> existCards = checkCard(cardIds);
                // The card is rejected when it is not among the cards checkCard reports as
                // available at the merge date.
                if (!existCards.containsAll(cardIds)) {
                    FaUtils.showErrorRealCardMsg(1, null, realDy, this.getView());
                    model.setValue("realcard", null);
                    this.setInRealCardEntry(null);
                    return;
                }
                String dataAssetCardNumber = FaUtils.checkDataAssetRealCard(cardIds);
                // Checked last. A non-empty result is a comma-separated list of card numbers, and
                // the count of those numbers goes into the message.
                if (!dataAssetCardNumber.isEmpty()) {
                    String part2 = ResManager.loadKDString("建卡方式为“数据卡片”，不支持做合并业务。", "FaMergeBillEditPlugin_0", "fi-fa-formplugin", new Object[0]);
                    FaUtils.showErrorSourceFlagRealCardMsg(dataAssetCardNumber.split(",").length, dataAssetCardNumber, part2, this.getView());
                    model.setValue("realcard", null);
                    this.setInRealCardEntry(null);
                    return;
                }
            }
            this.setInRealCardEntry(realDy);
            // Removing the flag here means the next manual change to realcard is checked again.
            this.getView().getPageCache().remove(IN_CARD_F7_FLAG_CACHE);
        } else {
            // 清除转入单据体实物卡片相关字段
            this.setInEntryRealDataNull();
        }
    }

    /**
     * 转出卡片(关联的财务卡片) 变更
     * 设置 属性 outnetresidualvalrate = 财务卡片残值率
     */
    private void onFinCardChanged(int rowIndex, DynamicObject finCard, String targetField) {
        IDataModel model = getModel();
        BigDecimal rate;
        if (finCard != null && finCard.get("netresidualvalrate") != null) {
            rate = finCard.getBigDecimal("netresidualvalrate");
        } else {
            rate = BigDecimal.ZERO;
        }
        // Init mode keeps this setValue from raising propertyChanged again for the rate field.
        model.beginInit();
        model.setValue(targetField, rate, rowIndex);
        model.endInit();
    }

    /**
     * 转入卡片残值率 变更
     * 重算 转入卡片残值
     */
    private void recalcInPreResidualVal(int inRowIndex) {
        // The stored rate is a fraction and is scaled to a percentage before the calculation, so a
        // rate of 0.05 is passed as 5.00 together with the original value and base currency. If
        // either input is missing, the result is zero.
        IDataModel model = getModel();
        DynamicObject inEntry = model.getEntryRowEntity("inentryentity", inRowIndex);
        Object origValObj = inEntry.get("inoriginalval");
        Object rateObj = inEntry.get("innetresidualvalrate");
        BigDecimal result;
        if (origValObj != null && rateObj != null) {
            BigDecimal origVal = inEntry.getBigDecimal("inoriginalval");
            BigDecimal rate = inEntry.getBigDecimal("innetresidualvalrate");
            BigDecimal ratePercent = rate.multiply(new BigDecimal("100"));
            DynamicObject currency = inEntry.getDynamicObject("inbasecurrency");
            result = FinCardValCalc.calcPreResidualVal(origVal, ratePercent, currency);
        } else {
            result = BigDecimal.ZERO;
        }
        // Init mode stops the setValue from raising property events, so the changed cell is pushed
        // to the view explicitly below.
        model.beginInit();
        model.setValue("inpreresidualval", result, inRowIndex);
        model.endInit();
        // The value lasts only until updateInEntryInFinData runs again, because that method
        // replaces inpreresidualval with the sum of the out rows.
        this.getView().updateView("inpreresidualval", inRowIndex);
    }

    /**
     * 保存/提交/审核前填充残值率：残值率为空或为0时，取关联财务卡片的残值率填充到表单
     */
    private void fillResidualRateOnForm() {
        // Only null or zero rates are replaced, so a non-zero rate typed by the user is kept. A
        // missing financial card or card rate leaves the field untouched.
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection inEntries = bill.getDynamicObjectCollection("inentryentity");

        for (int i = 0; i < inEntries.size(); i++) {
            DynamicObject inEntry = inEntries.get(i);
            BigDecimal inRate = inEntry.getBigDecimal("innetresidualvalrate");
            if (inRate == null || inRate.compareTo(BigDecimal.ZERO) == 0) {
                DynamicObject finCard = inEntry.getDynamicObject("infincard");
                if (finCard != null) {
                    BigDecimal cardRate = finCard.getBigDecimal("netresidualvalrate");
                    if (cardRate != null) {
                        // Set outside init mode, so propertyChanged fires for innetresidualvalrate
                        // and recalculates this row's expected residual value.
                        model.setValue("innetresidualvalrate", cardRate, i);
                    }
                }
            }

            DynamicObjectCollection outEntries = inEntry.getDynamicObjectCollection("outentryentity");
            for (int j = 0; j < outEntries.size(); j++) {
                DynamicObject outEntry = outEntries.get(j);
                BigDecimal outRate = outEntry.getBigDecimal("outnetresidualvalrate");
                if (outRate == null || outRate.compareTo(BigDecimal.ZERO) == 0) {
                    DynamicObject outFinCard = outEntry.getDynamicObject("outfincard");
                    if (outFinCard != null) {
                        BigDecimal outCardRate = outFinCard.getBigDecimal("netresidualvalrate");
                        if (outCardRate != null) {
                            // The out row is addressed by its own index j and its parent in row i;
                            // outnetresidualvalrate has no propertyChanged branch, so nothing is
                            // recalculated.
                            model.setValue("outnetresidualvalrate", outCardRate, j, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 清除转入单据体实物卡片相关字段
     */
    private void setInEntryRealDataNull() {
        // Clears only the real card columns in every in row; the financial card, currency, rate
        // and amounts keep their values.
        IDataModel model = getModel();
        int count = model.getEntryRowCount("inentryentity");
        for (int i = 0; i < count; i++) {
            // 实物卡片
            model.setValue("inrealcard", null, i);
            model.setValue("inrealunit", null, i);
            model.setValue("inrealamount", null, i);
            model.setValue("inrealcardmasterid", null, i);
        }
        this.getView().updateView("inentryentity");
    }

    /**
     * 剔除不可用实物卡片
     *
     * @return 返回可用实物卡片
     */
    private Set<Long> checkCard(Set<Long> cardIds) {
        // Returns the subset of the given ids that FaUtils reports as usable at the merge date for
        // the org. The boolean passed is the inverse of whether current-period split is enabled.
        // The caller compares the result with its input to find rejected cards.
        Date date = (Date) this.getModel().getValue("mergedate");
        // The org id is unboxed directly, so an org must be set on the bill.
        long orgId = (Long) this.getModel().getValue(Fa.id("org"));
        boolean enableCurPeriodBiz = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
        return FaUtils.getCurRealCard(date, orgId, !enableCurPeriodBiz, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Only out rows need their cards remembered, because the matching rows under the other in
        // rows are removed after the delete.
        if (entryName.equals("outentryentity")) {
            this.setBefDeleteCardPKsCache(e.getRowIndexs());
        }
    }

    private void setBefDeleteCardPKsCache(int[] rows) {
        // An empty selection returns early and leaves whatever the cache key held before.
        if (rows == null || rows.length == 0) {
            return;
        }
        Set<Object> realCardIds = new HashSet<>();
        IDataModel model = getModel();
        for (int i : rows) {
            DynamicObject realCard = (DynamicObject) model.getValue("outrealcard", i);
            // Rows without a card are skipped, so the cached set may be empty.
            if (realCard != null){
                realCardIds.add(model.getValue("OUTREALCARDMASTERID", i));
            }
        }
        // Stored as JSON because the page cache holds strings.
        String ids = SerializationUtils.toJsonString(realCardIds);
        this.getPageCache().put(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY, ids);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (entryName.equals("outentryentity")) {
            // The same cards are removed from the out entries of all in rows; then, after a delete
            // in any entry, the out amounts are summed into the in rows again.
            this.afterDeleteRelateCardRow();
        }
        this.updateInEntryInFinData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The helper may prompt the user; the answer arrives in confirmCallBack.
        FaFormCurPeriodBizUtils.showGuideConfirm4EditView(args, this.getView(), "fa_mergebill", this);

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Rates are filled before the operation runs, so the operation receives the values from
        // the form model.
        if ("save".equals(operateKey)
                || "submit".equals(operateKey)
                || "audit".equals(operateKey)) {
            fillResidualRateOnForm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Passes the answer to the prompt raised in beforeDoOperation on to the helper.
        FaFormCurPeriodBizUtils.guideConfirmCallBack(messageBoxClosedEvent, this.getView());
    }

    private void afterDeleteRelateCardRow() {
        if (this.getPageCache().get(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY) == null) {
            return;
        }
        Set<Object> realCardIds = SerializationUtils.fromJsonString(this.getPageCache().get(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY), Set.class);
        // The cached ids become strings, so the comparison in removeOldRows does not depend on
        // which numeric type the JSON parsing produced.
        Set<String> ids = realCardIds.stream().map(Object::toString).collect(Collectors.toSet());
        removeOldRows(ids);
    }

    /**
     * Walks every in row and removes each out row whose OUTREALCARDMASTERID string is in values,
     * using the iterator so the loop stays valid; a null or empty set does nothing. Rows are
     * removed from the data entity directly, and afterDeleteRow refreshes the view through
     * updateInEntryInFinData.
     */
    public void removeOldRows(Set<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject mergeBill = model.getDataEntity(true);
        DynamicObjectCollection inEntry = mergeBill.getDynamicObjectCollection("inentryentity");
        for (DynamicObject in : inEntry) {
            DynamicObjectCollection outEntry = in.getDynamicObjectCollection("outentryentity");
            Iterator<DynamicObject> iterator = outEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject out = iterator.next();
                String id = out.getString("OUTREALCARDMASTERID");
                if (values.contains(id)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 设置转入单据体的实物卡片及财务卡片信息
     */
    private void setInRealCardEntry(DynamicObject realDy) {
        IDataModel model = getModel();
        if (realDy == null) {
            this.setInEntryRealDataNull();
            return;
        }
        Set<Object> realCardPKSet = new HashSet<>();
        realCardPKSet.add(realDy.getPkValue());
        // 查询实时的财务卡片，同时带出残值率
        Set<String> extraFields = new HashSet<>(1);
        extraFields.add("netresidualvalrate");
        List<DynamicObject> finCardLst = FaUtils.queryFinCardList(realCardPKSet, extraFields, null, null);
        // Keyed by depreuse; if two financial cards share a depreuse, the later one in the list
        // replaces the earlier.
        Map<Long, DynamicObject> finCardMap = new LinkedHashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            Long depreUseId = finCard.getLong(Fa.id("depreuse"));
            finCardMap.put(depreUseId, finCard);
        }
        DynamicObject mergeBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        // Init mode keeps the setValue calls below from re-entering propertyChanged, so setting
        // innetresidualvalrate does not trigger recalcInPreResidualVal.
        model.beginInit();
        for (int i = 0; i < inEntryEntity.size(); i++) {
            DynamicObject inEntry = inEntryEntity.get(i);
            long depreUseId = inEntry.getLong(Fa.id("indepreuse"));
            // 实物卡片
            model.setValue("inrealcard", realDy, i);
            model.setValue("inrealcardbak", realDy, i);
            model.setValue("inrealunit", realDy.getDynamicObject("unit"), i);
            model.setValue("inrealamount", 0, i);

            DynamicObject finCard = finCardMap.get(depreUseId);
            // 有财务卡片
            if (finCard != null) {
                // 财务卡片
                model.setValue("infincard", finCard, i);
                model.setValue("inbasecurrency", finCard.getDynamicObject(Fa.dot(new String[]{"assetbook", "basecurrency"})), i);
                model.setValue("indepredamount", 0, i);
                model.setValue("inrealcardmasterid", Long.valueOf(realDy.getLong("masterid")), i);
                // 转入单据体残值率默认是财务卡片上的残值率
                BigDecimal inRate = finCard.get("netresidualvalrate") == null ? BigDecimal.ZERO : finCard.getBigDecimal("netresidualvalrate");
                model.setValue("innetresidualvalrate", inRate, i);
            }
        }
        model.endInit();
        // The in amounts are always recomputed from the row's out entries, not taken from the in
        // card's financial card.
        this.updateInEntryInFinData();
    }

    private void beforeF7OrgSelect(BeforeF7SelectEvent evt) {
        // The org F7 lists only orgs that have enabled asset books and that the user has
        // permission for on this bill.
        List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_mergebill");
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(new QFilter("id", "in", orgIds));
    }

    private void beforeF7RealCardSelect(BeforeF7SelectEvent evt) {
        // The callback sends the selection to closedCallBack, which sets the flag before it
        // changes realcard.
        evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, CALL_BACK_REAL_CARD_FORM_IN));

        DynamicObject mergeBill = this.getModel().getDataEntity();
        Long orgId = mergeBill.getLong(Fa.id("org"));
        DynamicObject mainBook = FaUtils.getMainBookByOrg(orgId);
        // Without a main book the F7 is stopped with a business exception.
        if (mainBook == null) {
            throw new KDBizException(ResManager.loadKDString("请设置主账簿", "FaMergeBillEditPlugin_1", "fi-fa-formplugin"));
        }

        FaQFilter.realCardQFilter(this.getModel(), evt);
        // 只显示符合条件的卡片
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        // Excludes the cards already used as the in card or as out cards.
        filters.add(this.getSelectCardFilter());
    }

    private QFilter getSelectCardFilter() {
        IDataModel model = getModel();
        DynamicObject mergeBill = model.getDataEntity();
        Set<Object> realCardIds = new HashSet<>();
        DynamicObject realCard = mergeBill.getDynamicObject("realcard");
        if (realCard != null) {
            realCardIds.add(realCard.getPkValue());
        }
        realCardIds.addAll(this.getOutEntryRealCardIds());
        // Unlike getSelectFilter, this filter is added even when no card has been chosen yet.
        return new QFilter("id", "not in", realCardIds);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (OUT_ADD_ROW.equals(evt.getItemKey())) {
            this.showRealCard();
        }
    }

    /**
     * 转出单据体增行，打开实物卡片选择列表
     */
    private void showRealCard() {
        // Opens a multi-select list of real base cards. Its form id is then replaced with the list
        // F7 form, and the selection returns to closedCallBack under CALL_BACK_REAL_CARD_FORM_OUT.
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        para.setCloseCallBack(new CloseCallBack(this, CALL_BACK_REAL_CARD_FORM_OUT));

        List<QFilter> filterList = getSelectFilter();
        if (!filterList.isEmpty()) {
            para.setListFilterParameter(new ListFilterParameter(filterList, null));
        }
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("fa_realcard_listf7");
        this.getView().showForm(para);
    }

    private List<QFilter> getSelectFilter() {
        IDataModel model = getModel();
        List<QFilter> qFilters = new ArrayList<>();
        Set<Object> realCardIds = new HashSet<>();
        DynamicObject mergeBill = model.getDataEntity(true);
        DynamicObject realCard = mergeBill.getDynamicObject("realcard");
        // 已选转入资产
        if (realCard != null) {
            realCardIds.add(realCard.getPkValue());
        }
        // 已选转出资产
        Set<Object> outRealCardIds = getOutEntryRealCardIds();
        realCardIds.addAll(outRealCardIds);
        if (!realCardIds.isEmpty()) {
            qFilters.add(new QFilter("id", "not in", realCardIds));
        }
        long orgId = mergeBill.getLong(Fa.id("org"));
        // Restricts the list to the bill's org; FaQFilter then adds its common conditions for this
        // bill type.
        qFilters.add(new QFilter("org", "=", orgId));

        FaQFilter.realCardF7CommonFilter(qFilters, orgId, "fa_mergebill");
        return qFilters;
    }

    /**
     * 获取已选转出资产（取第一行转入单据体下的转出卡片）
     */
    private Set<Object> getOutEntryRealCardIds() {
        // Reads only the first in row. insertSelectRow adds the same cards under every in row and
        // removeOldRows removes them from all rows, so the first row stands for the whole bill. An
        // empty in entry gives an empty set.
        Set<Object> realCardIds = new HashSet<>();
        DynamicObject mergeBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection inEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        if (!inEntity.isEmpty()) {
            DynamicObject mainBookEntry = inEntity.get(0);
            DynamicObjectCollection outEntity = mainBookEntry.getDynamicObjectCollection("outentryentity");
            for (DynamicObject outEntry : outEntity) {
                DynamicObject outRealCard = outEntry.getDynamicObject("outrealcard");
                if (outRealCard != null) {
                    realCardIds.add(outRealCard.getPkValue());
                }
            }
        }
        return realCardIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A return value other than a row collection, or an empty selection, is ignored.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
            if (!returnDataList.isEmpty()) {
                if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALL_BACK_REAL_CARD_FORM_OUT)) {
                    List<Long> realCardIds = this.getReturnCardIds(returnDataList);
                    this.insertSelectRow(realCardIds);
                } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALL_BACK_REAL_CARD_FORM_IN)) {
                    // The flag makes the propertyChanged that follows skip the card checks; only
                    // the first selected row is used, and it is set by its primary key.
                    this.getView().getPageCache().put(IN_CARD_F7_FLAG_CACHE, "1");
                    this.getModel().setValue("realcard", this.getReturnCardIds(returnDataList).get(0));
                }
            }
        }
    }

    private List<Long> getReturnCardIds(ListSelectedRowCollection selectList) {
        List<Long> realCardIds = new ArrayList<>();
        for (ListSelectedRow row : selectList) {
            // Primary keys are cast to Long, and the rest of the class treats card ids as longs.
            realCardIds.add((Long) row.getPrimaryKeyValue());
        }
        return realCardIds;
    }

    /***
     * 转出单据增行
     */
    private void insertSelectRow(List<Long> realCardIds) {
        // Loads everything once for all in rows, each in batches: real cards, financial cards
        // valid in each book's current period, real base cards and financial base cards. It then
        // appends out rows under every in row and sums the in amounts again.
        if (realCardIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> realCardsMap = queryRealCardMap(realCardIds, "fa_card_real");
        // 查当前业务期间有效的财务卡片
        List<DynamicObject> finCards = new ArrayList<>(realCardIds.size());
        long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
        List<DynamicObject> allAssetBooks = FaBizUtils.loadAssetBookByOrgOrder(orgId);
        Map<Long, Long> depreUse2CurPeriodMap = new HashMap<>(allAssetBooks.size());
        for (DynamicObject assetBook : allAssetBooks) {
            // putIfAbsent keeps the first book in load order when several books share a depreuse;
            // two such books with periods P1 then P2 map to P1.
            depreUse2CurPeriodMap.putIfAbsent(assetBook.getLong(Fa.id("depreuse")), assetBook.getLong(Fa.id("curperiod")));
        }

        // finCards is filled as a side effect, and its ids drive the base card query below, so
        // this call must come first.
        Map<Long, Map<Long, DynamicObject>> finCardsMap = getFinCardByReal(realCardIds, finCards, allAssetBooks);

        // 查询一次
        Map<Long, DynamicObject> realBaseCardsMap = queryRealCardMap(realCardIds, "fa_card_real_base");
        // 查一次财务基础卡片
        Map<Long, Map<Long, DynamicObject>> finBaseCardsMap = queryFinBaseCardMap(finCards);
        IDataModel model = getModel();
        DynamicObject mergeBill = model.getDataEntity(true);
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        // Every in row's depreuse is checked before any row is added, so a refused pick leaves all
        // in rows and the model's init state as they were.
        for (DynamicObject inEntry : inEntryEntity) {
            long depreUseId = inEntry.getLong(Fa.id("indepreuse"));
            if (finCardsMap.get(depreUseId) == null || finBaseCardsMap.get(depreUseId) == null) {
                throw new KDBizException(ResManager.loadKDString("转入卡片折旧用途与转出卡片折旧用途不一致，暂不支持合并。", "FaMergeBillEditPlugin_2", "fi-fa-formplugin"));
            }
        }
        for (int i = 0; i < inEntryEntity.size(); i++) {
            insertOutEntryData(realCardIds, realCardsMap, depreUse2CurPeriodMap, finCardsMap, realBaseCardsMap, finBaseCardsMap, model, inEntryEntity, i);
        }
        this.updateInEntryInFinData();
    }

    /**
     * 转出单据增行
     */
    private void insertOutEntryData(List<Long> realCardIds, Map<Long, DynamicObject> realCardsMap, Map<Long, Long> depreUse2CurPeriodMap, Map<Long, Map<Long, DynamicObject>> finCardsMap, Map<Long, DynamicObject> realBaseCardsMap, Map<Long, Map<Long, DynamicObject>> finBaseCardsMap, IDataModel model, DynamicObjectCollection inEntryEntity, int i) {
        // Making row i current is what makes batchCreateNewEntryRow and getEntryEntity below work
        // on that row's out entry; without it the rows would go under whichever in row was
        // current.
        model.setEntryCurrentRowIndex("inentryentity", i);
        model.beginInit();
        DynamicObject inEntry = inEntryEntity.get(i);
        DynamicObject depreUse = inEntry.getDynamicObject("indepreuse");
        Long depreUseId = depreUse.getLong("id");
        long curPeriodId = depreUse2CurPeriodMap.get(depreUseId);
        DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
        // Blank rows are dropped first, so outStartIndex counts only filled rows and the new rows
        // are written from that index on; with 2 kept rows and 3 selected cards, indexes 2 to 4
        // are filled.
        this.removeNullEntry(outEntryEntity);
        int outStartIndex = outEntryEntity.size();
        model.batchCreateNewEntryRow("outentryentity", realCardIds.size());
        DynamicObjectCollection newEntryEntity = model.getEntryEntity("outentryentity");
        Map<Long, DynamicObject> real2FinCardMap = finCardsMap.get(depreUseId);
        Map<Long, DynamicObject> real2FinBaseCardMap = finBaseCardsMap.get(depreUseId);
        // A missing map means none of the selected cards has a current financial card for this in
        // row's depreuse, which is reported as a depreuse mismatch.
        if (real2FinCardMap == null || real2FinBaseCardMap == null) {
            throw new KDBizException(ResManager.loadKDString("转入卡片折旧用途与转出卡片折旧用途不一致，暂不支持合并。", "FaMergeBillEditPlugin_2", "fi-fa-formplugin"));
        }
        for (Long realCardId : realCardIds) {
            DynamicObject realCard = realCardsMap.get(realCardId);
            DynamicObject realBaseCard = realBaseCardsMap.get(realCardId);
            DynamicObject finCard = real2FinCardMap.get(realCardId);
            DynamicObject finBaseCard = real2FinBaseCardMap.get(realCardId);
            DynamicObject outEntry = newEntryEntity.get(outStartIndex++);
            outEntry.set("outdepreuse", depreUse);
            outEntry.set("outrealcard", realBaseCard);
            outEntry.set("OUTREALCARDMASTERID", realCard.getLong("masterid"));
            // When either card is missing, only depreuse, card and master id are written, and the
            // amount columns are not set.
            if (finCard != null && finBaseCard != null) {
                outEntry.set("outbasecurrency", finBaseCard.getDynamicObject("basecurrency"));
                outEntry.set("outfincard", finBaseCard);
                // 取财务卡片残值率作为转出单据体残值率默认值
                BigDecimal outResidualRate = finBaseCard.get("netresidualvalrate") == null ? BigDecimal.ZERO : finBaseCard.getBigDecimal("netresidualvalrate");
                outEntry.set("outnetresidualvalrate", outResidualRate);
                BigDecimal originalVal = finCard.getBigDecimal("originalval");
                outEntry.set("outoriginalval", originalVal);
                BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                long bizPeriodId = finCard.getLong(Fa.id("bizperiod"));
                // When the card's business period is the book's current period, this month's
                // depreciation is taken out, so accumdepre 1200 with monthdepre 100 gives 1100.
                if (curPeriodId == bizPeriodId) {
                    BigDecimal monthDepre = finCard.getBigDecimal("monthdepre");
                    accumDepre = accumDepre.subtract(monthDepre);
                }

                outEntry.set("outaccumdepre", accumDepre);
                BigDecimal decVal = finCard.getBigDecimal("decval");
                outEntry.set("outdecval", decVal);
                BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
                outEntry.set("outpreresidualval", preResidualVal);
            }
        }
        model.endInit();
    }

    /**
     * 汇总转出单据体金额，更新转入单据体的财务字段信息
     */
    private void updateInEntryInFinData() {
        // Each in row gets the sum of its own out rows, so out originalval values of 1000 and 500
        // give inoriginalval 1500, and an in row with no out rows gets zeros. Values are set on
        // the data entity, not through the model, so no propertyChanged fires, and any rate-based
        // inpreresidualval from recalcInPreResidualVal is overwritten.
        IDataModel model = getModel();
        DynamicObject mergeBill = model.getDataEntity(true);
        DynamicObjectCollection inEntry = mergeBill.getDynamicObjectCollection("inentryentity");
        if (inEntry.isEmpty()) {
            return;
        }
        for (DynamicObject in : inEntry) {
            DynamicObjectCollection outEntry = in.getDynamicObjectCollection("outentryentity");
            BigDecimal originalVal = BigDecimal.ZERO;
            BigDecimal accumDepre = BigDecimal.ZERO;
            BigDecimal decVal = BigDecimal.ZERO;
            BigDecimal preResidualVal = BigDecimal.ZERO;
            for (DynamicObject out : outEntry) {
                originalVal = originalVal.add(out.getBigDecimal("outoriginalval"));
                accumDepre = accumDepre.add(out.getBigDecimal("outaccumdepre"));
                decVal = decVal.add(out.getBigDecimal("outdecval"));
                preResidualVal = preResidualVal.add(out.getBigDecimal("outpreresidualval"));
            }
            in.set("inoriginalval", originalVal);
            in.set("inaccumdepre", accumDepre);
            in.set("indecval", decVal);
            in.set("inpreresidualval", preResidualVal);
        }
        this.getView().updateView("inentryentity");

    }


    /**
     * 去除空行
     */
    private void removeNullEntry(DynamicObjectCollection outEntryEntity) {
        // Rows with no outrealcard are removed through the iterator; insertOutEntryData relies on
        // this for its start index.
        if (outEntryEntity == null || outEntryEntity.isEmpty()) {
            return;
        }
        Iterator<DynamicObject> iterator = outEntryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject outEntry = iterator.next();
            DynamicObject outRealCard = outEntry.getDynamicObject("outrealcard");
            if (outRealCard == null) {
                iterator.remove();
            }
        }
    }

    /**
     * 分批获取对应类型的实物卡片
     */
    private Map<Long, DynamicObject> queryRealCardMap(List<Long> realCardPKSet, String entityName) {
        // Loads the given ids of entity entityName in batches of BATCH_SELECT_NUM and maps each
        // loaded card by id. Ids that do not load are simply absent, and duplicate ids collapse in
        // the temp set.
        Set<Long> realCardPKTemp = new HashSet<>(FaUtils.getInitialCapacity43(realCardPKSet.size()));
        int i = 0;
        Map<Long, DynamicObject> realCardMap = new HashMap<>(realCardPKSet.size());
        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                loadCard(entityName, realCardPKTemp, realCardMap);
                i = 0;
            } else {
                i++;
            }
            realCardPKTemp.add(realCardPK);
        }
        if (!realCardPKTemp.isEmpty()) {
            loadCard(entityName, realCardPKTemp, realCardMap);
        }
        return realCardMap;
    }

    private void loadCard(String entityName, Set<Long> realCardPKTemp, Map<Long, DynamicObject> realCardMap) {
        DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject realCard : realCards) {
            Long realCardId = realCard.getLong("id");
            realCardMap.put(realCardId, realCard);
        }
        // Clearing lets the caller reuse the same set for the next batch; without it, earlier ids
        // would be loaded again.
        realCardPKTemp.clear();
    }

    /**
     * 批量查询财务基础卡片
     */
    private Map<Long, Map<Long, DynamicObject>> queryFinBaseCardMap(List<DynamicObject> finCardList) {
        // Loads the financial card ids as fa_card_fin_base and groups the results by depreuse,
        // then by real card. This is the same shape getFinCardByReal returns, so
        // insertOutEntryData looks both up with the same keys.
        Set<Long> finCardIdTemp = new HashSet<>(FaUtils.getInitialCapacity43(finCardList.size()));
        int i = 0;
        Map<Long, Map<Long, DynamicObject>> depreUse2Real2FinCard = new HashMap<>(4);
        for (DynamicObject finCard : finCardList) {
            if (i == BATCH_SELECT_NUM) {
                loadFin(finCardList, finCardIdTemp, depreUse2Real2FinCard);
                i = 0;
            } else {
                i++;
            }
            finCardIdTemp.add(finCard.getLong("id"));
        }
        if (!finCardIdTemp.isEmpty()) {
            loadFin(finCardList, finCardIdTemp, depreUse2Real2FinCard);
        }
        return depreUse2Real2FinCard;
    }

    private void loadFin(List<DynamicObject> finCardList, Set<Long> finCardIdTemp, Map<Long, Map<Long, DynamicObject>> depreUse2Real2FinCard) {
        DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardIdTemp.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin_base"));
        for (DynamicObject finBaseCard : refFinBaseCards) {
            Long realCardId = finBaseCard.getLong(Fa.id("realcard"));
            Long depreUseId = finBaseCard.getLong(Fa.id("depreuse"));
            Map<Long, DynamicObject> real2FinCardMap = depreUse2Real2FinCard.get(depreUseId);
            if (real2FinCardMap == null) {
                real2FinCardMap = new HashMap<>(finCardList.size());
            }
            // The first base card per real card within a depreuse wins; the inner map is put back
            // each time so that a newly created map gets registered.
            real2FinCardMap.putIfAbsent(realCardId, finBaseCard);
            depreUse2Real2FinCard.put(depreUseId, real2FinCardMap);
        }
        finCardIdTemp.clear();
    }

    private Map<Long, Map<Long, DynamicObject>> getFinCardByReal(List<Long> realCardIds, List<DynamicObject> finCardList, List<DynamicObject> allAssetBooks) {
        // Appends to the caller's list, which insertSelectRow reuses for the base card query.
        finCardList.addAll(queryFinCardList(realCardIds, allAssetBooks));
        Map<Long, Map<Long, DynamicObject>> depreUse2Real2FinCard = new HashMap<>(4);
        for (DynamicObject finCard : finCardList) {
            Long realCardId = finCard.getLong(Fa.id("realcard"));
            Long depreUseId = finCard.getLong(Fa.id("depreuse"));
            Map<Long, DynamicObject> real2FinCardMap = depreUse2Real2FinCard.get(depreUseId);
            if (real2FinCardMap == null) {
                real2FinCardMap = new HashMap<>(realCardIds.size());
            }
            // If several current financial cards share a real card and a depreuse, the first in
            // load order is kept.
            real2FinCardMap.putIfAbsent(realCardId, finCard);
            depreUse2Real2FinCard.put(depreUseId, real2FinCardMap);
        }
        return depreUse2Real2FinCard;
    }

    private List<DynamicObject> queryFinCardList(List<Long> realCardIds, List<DynamicObject> allAssetBooks) {
        Set<String> fieldSet = new HashSet<>(Arrays.asList(FIELD_ARR));
        Map<Long, DynamicObject> bookMap = new HashMap<>(2);
        // Books are indexed by id so that each loaded card's current period can be looked up from
        // its asset book.
        for (DynamicObject assetBook : allAssetBooks) {
            bookMap.put(assetBook.getLong("id"), assetBook);
        }

        String selector = String.join(",", fieldSet);
        List<DynamicObject> reFinCards = new ArrayList<>(realCardIds.size());
        Set<Long> realCardIdTemp = new HashSet<>(FaUtils.getInitialCapacity43(reFinCards.size()));
        int i = 0;
        for (Long realCardPK : realCardIds) {
            if (i == BATCH_SELECT_NUM) {
                loadCurPeriodFins(bookMap, selector, reFinCards, realCardIdTemp);
                i = 0;
            } else {
                i++;
            }
            realCardIdTemp.add(realCardPK);
        }
        if (!realCardIdTemp.isEmpty()) {
            loadCurPeriodFins(bookMap, selector, reFinCards, realCardIdTemp);
        }
        return reFinCards;
    }

    private void loadCurPeriodFins(Map<Long, DynamicObject> bookMap, String selector, List<DynamicObject> reFinCards, Set<Long> realCardIdTemp) {
        // Only cards in the org's books are loaded, so bookMap always holds the book of each
        // loaded card.
        QFilter[] filters = new QFilter[]{new QFilter("realcard", "in", realCardIdTemp), new QFilter("assetbook", "in", bookMap.keySet())};
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
        for (DynamicObject finCard : finCards) {
            DynamicObject assetBook = bookMap.get(finCard.getLong(Fa.id("assetbook")));
            // A card is kept only when FaUtils.filterFinCards accepts it for its book's current
            // period.
            boolean isRight = FaUtils.filterFinCards(assetBook.getLong(Fa.id("curperiod")), finCard);
            if (isRight) {
                reFinCards.add(finCard);
            }
        }
        realCardIdTemp.clear();
    }
}
