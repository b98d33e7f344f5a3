/*
 * Edit-page plugin for the opening physical card, built on FaCurCardRealEditPlugin. When the
 * organization has a non-tax asset book with status C, it hides save, delete and the
 * generate/delete financial-card actions. Otherwise it locks the asset fields of cards that come
 * from lease contracts. This check runs on bind and after every operation, and an organization
 * change refreshes only the save button. Import is guarded in two passes: initImportData looks up
 * opening financial cards with the same numbers and marks the matching rows, then beforeImportData
 * rejects each marked row. The trackdown operation opens the linked opening financial cards, or
 * throws when there are none.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.formplugin.importhandler.InitRealCardImportHandler;
import kd.fi.fa.utils.FaF7DeptUtils;

/**
 * @Description 期初真实卡片编辑页面插件
 */
public class FaInitRealCardEditPlugin extends FaCurCardRealEditPlugin {

    /**
     * 生成财务卡片操作
     */
    private static final String OP_GENERATE_FIN_CARD = "generatefincard";
    /**
     * 删除财务卡片操作
     */
    private static final String OP_DELETE_FIN_CARD = "deletefincard";
    /**
     * 保存按钮
     */
    private static final String BTN_SAVE = "bar_save";

    /**
     * 追溯期初财务卡片操作
     */
    private static final String OP_TRACKDOWN_FIN_CARD = "trackdowninitfin";


    /**
     * 导入后操作
     */
    @Override
    public void afterImportData(ImportDataEventArgs event) {
        // A new handler is made per import and given only the bill model; the event args are not
        // passed on and super.afterImportData is not called.
        InitRealCardImportHandler initRealCardImport = new InitRealCardImportHandler();
        initRealCardImport.handleImport((BillModel) this.getModel());
    }

    /**
     * 页面数据绑定完成后事件
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // A card not loaded from the database, that is a new one, gets no delete or generate
        // buttons; afterDoOperation shows them again once the entity does come from the database.
        if (!model.getDataEntity().getDataEntityState().getFromDatabase()) {
            view.setVisible(false, "bar_del", "generatefincard");
        }
        // With no organization, the book check is skipped, so the save and financial-card buttons
        // keep their current visibility.
        if (getModel().getValue("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FaInitRealCardEditPlugin_0", "fi-fa-formplugin",
                    new Object[0]));
            return;
        }
        // The result is not used: the method ends here either way.
        if (checkAssetBookSetVisibleAndEnable(true)) return;
    }

    /**
     * 判断账簿是否已经初始化完成
     *
     * @param needShowTip 若账簿已经初始化完成时是否提示
     */
    private boolean checkAssetBookSetVisibleAndEnable(boolean needShowTip) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // The check is by organization, not by this card's own book, so any one matching book
        // under the organization locks the page.
        boolean isExistUnEnablebook = isAssetBookInitEnded(model.getValue("org_id"));
        if (isExistUnEnablebook) {
            view.setVisible(false, BTN_SAVE);
            view.setVisible(false, FaInitRealCardEditPlugin.OP_GENERATE_FIN_CARD);
            view.setVisible(false, FaInitRealCardEditPlugin.OP_DELETE_FIN_CARD);
            view.setVisible(false, "bar_del");
            if (needShowTip) {
                view.showTipNotification(ResManager.loadKDString("对应账簿已结束初始化，不能操作。", "FaInitRealCardEditPlugin_1", "fi-fa-formplugin",
                        new Object[0]));
            }
            // Returning true here means the lease-contract field locks below are not applied while
            // the page is locked.
            return true;
        }
        //来源融资租赁合同的卡片，部分字段不可编辑
        Object sourceFlag = model.getValue("sourceflag");
        // Either lease-contract flag locks the same six fields; the value is compared as an
        // Object, so a null flag matches neither.
        if (SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag) || SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag)) {
            this.getView().setEnable(false, "assetcat", "assetname", "assetamount", "unit", "supplier", "storeplace");
        }
        return false;
    }

    /**
     * 判断核算组织下的各个账簿都是否为初始化已结束
     */
    private boolean isAssetBookInitEnded(Object orgId) {
        // A missing organization counts as not ended, so callers leave the page editable.
        if (orgId == null) {
            return false;
        }
        QFilter filterOrg = new QFilter("org.id", "=", orgId);
        QFilter filterEnable = new QFilter("status", "=", "C");
        //只考虑非税务账簿
        QFilter filterNoTax = new QFilter(Fa.dot(new String[]{"depreuse", "taxdepre"}), "=", false);

        // True when at least one book matches all three filters at once.
        return QueryServiceHelper.exists("fa_assetbook", new QFilter[]{filterOrg, filterEnable, filterNoTax});
    }

    /**
     * 属性改变事件，核算组织变化时刷新保存按钮
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The property name is compared ignoring case, and only the save button is refreshed; the
        // other buttons hidden on bind are left as they are.
        if ("org".equalsIgnoreCase(e.getProperty()
                .getName())) {
            refreshSaveBtnByOrg();
        }
    }

    /**
     * 根据业务组织更新保存按钮的可见性
     */
    private void refreshSaveBtnByOrg() {
        IFormView view = this.getView();
        Object orgId = this.getModel().getValue("org_id");
        // Clearing the organization leaves the save button as it was.
        if (orgId == null) {
            return;
        }
        if (isAssetBookInitEnded(orgId)) {
            view.setVisible(Boolean.FALSE, BTN_SAVE);
            view.showTipNotification(ResManager.loadKDString("对应账簿已结束初始化，不能操作。", "FaInitRealCardEditPlugin_1", "fi-fa-formplugin",
                    new Object[0]));
        } else {
            view.setVisible(Boolean.TRUE, BTN_SAVE);
        }
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IDataModel model = this.getModel();
        OperationResult op = e.getOperationResult();
        // A null result returns before the delete/generate buttons are refreshed and before the
        // book check.
        if (op == null) {
            return;
        }
        boolean isSuccess = op.isSuccess();
        String opName = e.getOperateKey();
        // The generate and delete branches need a successful result, while the trackdown branch
        // runs whether the operation succeeded or not.
        if (isSuccess && FaInitRealCardEditPlugin.OP_GENERATE_FIN_CARD.equals(opName)) {
            this.getView().setVisible(Boolean.FALSE, BTN_SAVE);
        } else if (isSuccess && FaInitRealCardEditPlugin.OP_DELETE_FIN_CARD.equals(opName)) {
            this.getView().setVisible(Boolean.TRUE, BTN_SAVE);
        } else if (FaInitRealCardEditPlugin.OP_TRACKDOWN_FIN_CARD.equals(opName)) {
            this.showInitFinCardList();
        }
        if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
            this.getView().setVisible(true, "bar_del", "generatefincard");
        }
        // 再检查各个账簿字段是否可编辑
        this.checkAssetBookSetVisibleAndEnable(false);
    }


    /**
     * 追溯到期初财务卡片
     */
    private void showInitFinCardList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 获得当前单据对象
        DynamicObject initRealCard = this.getModel().getDataEntity();
        // The card number is passed as "finNumber", and the organization id is passed as a string
        // under "orgId".
        List<String> finNumberList = new ArrayList<>(1);
        String finNumber = initRealCard.getString("number");
        finNumberList.add(finNumber);
        parameter.getCustomParams().put("finNumber", finNumberList);

        List<String> orgIdList = new ArrayList<>(1);
        long orgId = initRealCard.getLong("org_id");
        orgIdList.add(Long.toString(orgId));
        parameter.getCustomParams().put("orgId", orgIdList);
        // 传递到下游单据获取关联上游单据的唯一标识
        List<Long> realCardIdList = new ArrayList<>(1);
        Long realCardId = initRealCard.getLong("id");
        realCardIdList.add(realCardId);
        List<Long> realCardMasterIdList = new ArrayList<>(1);
        realCardMasterIdList.add(initRealCard.getLong("masterid"));
        parameter.getCustomParams().put("realCard", realCardIdList);
        parameter.getCustomParams().put("masterId", realCardMasterIdList);

        // Financial cards are matched by this card's master id, not by its id. When none match, a
        // KDBizException is thrown before anything is shown, so the user gets a message rather
        // than an empty list.
        QFilter qrealcard = new QFilter("realcardmasterid", "in", realCardMasterIdList);
        DynamicObjectCollection fins = QueryServiceHelper.query("fa_initcard_fin", "id", qrealcard.toArray());
        if (fins.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("下游无关联财务卡片。", "FaInitRealCardEditPlugin_2", "fi-fa-formplugin",
                    new Object[0]));
        }
        parameter.getCustomParams().put("trackDownInitFin", true);
        parameter.setBillFormId("fa_initcard_fin");
        this.getView().showForm(parameter);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> sourceData = e.getSourceDataList();
        // Rows without a number are skipped, so only numbered rows take part in the lookup.
        List<String> numbers = new ArrayList<>(sourceData.size());
        for (Map<String, Object> sourceDatum : sourceData) {
            Object number = sourceDatum.get("number");
            if (number != null) {
                numbers.add(number.toString());
            }
        }
        QFilter numberQFilter = new QFilter("number", "in", numbers);
        // Only financial cards with bizperiod 0 count as existing.
        QFilter bizperiodQFilter = new QFilter("bizperiod", "=", 0);
        //查询已存在的期初财务卡片数据
        DynamicObjectCollection fins = QueryServiceHelper.query(
                "fa_initcard_fin",
                "id,number",
                new QFilter[]{numberQFilter, bizperiodQFilter});
        // For example, if rows A1 and A2 are imported and only A1 has a financial card, A1's row
        // is marked "__exist__" = 1 and A2 is left unmarked.
        Set<String> existNumbers = new HashSet<>(fins.size());
        for (DynamicObject fin : fins) {
            existNumbers.add(fin.getString("number"));
        }
        for (Map<String, Object> sourceDatum : sourceData) {
            Object number = sourceDatum.get("number");
            if (number != null && existNumbers.contains(number)) {
                //标识存在期初财务卡片数据
                sourceDatum.put("__exist__", 1);
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // The marker exists only if initImportData set it, so this rejection depends on
        // initImportData having run first for the same rows; any non-null marker fails the row.
        Object exist = sourceData.get("__exist__");
        if (exist != null) {
            throw new KDBizException(ResManager.loadKDString("实物卡片已生成财务卡片，不能更新数据。", "FaInitRealCardEditPlugin_3", "fi-fa-formplugin",
                    new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The organization and asset unit are read when the department F7 opens, so its filter
        // uses the values the card holds then.
        final BasedataEdit deptF7 = this.getControl("headusedept");
        deptF7.addBeforeF7SelectListener(evt -> FaF7DeptUtils.beforeDeptSelect(evt,
                (DynamicObject) this.getModel().getValue("org"), (DynamicObject) this.getModel().getValue("assetunit")));
    }
}
