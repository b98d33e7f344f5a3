/*
 * Edit-page plugin for the opening financial card, built on FaCurCardFinEditPlugin. On bind it
 * locks the page when the card's own asset book has status C or D. Otherwise it re-enables the
 * save and print buttons and the finance panels, blocks "addupyeardepre" when the book starts in
 * period 1, resets both period ids, and for cards from an opening lease contract turns off
 * currency display. During import, initImportData tags every source row and afterImportData hands
 * the bill model to InitFinCardImportHandler. The "trackupreal" operation opens a list of the
 * linked physical cards.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.formplugin.importhandler.InitFinCardImportHandler;

/**
 * @Description 期初财务卡片编辑页面插件
 */
public class FaInitFinCardEditPlugin extends FaCurCardFinEditPlugin {

    /**
     * Operation key checked in afterDoOperation; when it matches, the linked physical card list is
     * opened.
     */
    private static final String OP_TRACKUPREAL = "trackupreal";

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        super.beforeImportData(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        //追溯到期初实物卡片,跳转上级关联期初实物卡片列表查看
        if (OP_TRACKUPREAL.equals(key)) {
            showInitRealCardList();
        }
    }

    /**
     * 导入前事件
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // The cached parameter is read once per import and copied into every source row under
        // "m0AndAccumdepreE0", so each row carries the same value into the later import steps.
        boolean m0AndAccumdepreE0 = FaBizUtils.getCacheParam("allowDepredAmountM0AndAccumdepreE0");
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> map : sourceDataList) {
            Object workLoadUnit = map.get("workloadunit");
            if (Objects.isNull(workLoadUnit)) {
                // A row that lacks "workloadunit", or holds null for it, ends up with an explicit
                // null entry, so the key always exists in the map.
                map.put("workloadunit", null);
            }
            map.put("m0AndAccumdepreE0", m0AndAccumdepreE0);
            Object preResidualValObj = map.get("preresidualval");
            if (preResidualValObj == null) {
                //标识是否计算预计残值，用于赋默认值后再进行重算
                map.put("calpreresidualval", Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs args) {
        // super.afterImportData is not called here, so all post-import work is done by this
        // handler on the bill model and the event args.
        InitFinCardImportHandler importHandler = new InitFinCardImportHandler();
        importHandler.handleImport((BillModel) this.getModel(), args);
    }

    /**
     * 页面数据绑定完成后事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The id filter and the status filter (C or D) are both applied, so the result is true
        // only when this card's own book is in one of those states.
        QFilter filterAssetBook = new QFilter("id", "=", model.getValue("assetbook_id"));
        QFilter filterEnable = new QFilter("status", "=", "C").or(new QFilter("status", "=", "D"));
        boolean isExistUnEnablebook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{filterAssetBook, filterEnable});
        if (isExistUnEnablebook) {//账簿设置内已经完成的账簿
            view.setVisible(false, "bar_save");
            view.setVisible(false, "bar_print");
            view.setEnable(false, "financeinfo");
            view.setEnable(false, "contract_info");
            view.setEnable(false, "attachmentpanelflx");
            // Returning here skips the period reset, the period-1 lock and the lease-contract
            // currency lock below.
            return;
        }

        // Both paths set the same five controls, so their state always follows the latest bind,
        // whatever it was before.
        view.setVisible(true, "bar_save");
        view.setVisible(true, "bar_print");
        view.setEnable(true, "financeinfo");
        view.setEnable(true, "contract_info");
        view.setEnable(true, "attachmentpanelflx");

        DynamicObject bill = model.getDataEntity();
        DynamicObject assetBook = bill.getDynamicObject("assetbook");
        if (null != assetBook) {
            // A book object that lacks the "startperiod" property is reloaded from the cache by id
            // so that its start period can be read.
            if (!assetBook.containsProperty("startperiod")) {
                assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter("id", "=", assetBook.getLong("id")).toArray());
            }
            DynamicObject period = assetBook.getDynamicObject("startperiod");
            if (null != period) {
                Long periodId = (Long) period.getPkValue();
                // The start period's number decides the lock: only period 1 disables the field,
                // and any other number leaves it as it was.
                int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
                if (periodNumber == 1) { // 年度资产期初无累计折旧
                    view.setEnable(Boolean.FALSE, "addupyeardepre");
                }
            }
        }

        // Both period ids are reset to 0 on every bind of a card whose book is not locked.
        model.setValue("bizperiod_id", 0L);
        model.setValue("period_id", 0L);
        model.setDataChanged(false);//屏蔽打开页面时赋值对datachanged的影响
        //来源期初融资租赁合同，不显示币别且锁定相关字段
        DynamicObject realCard = super.getRealCard();
        if (null != realCard) {
            String sourceFlag = realCard.getString("sourceflag");
            // Only the INITLEASECONTRACT flag triggers this lock; every other source flag leaves
            // the currency fields editable.
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                this.getModel().setValue("showcurrency", false);
                this.getModel().setDataChanged(false);
                this.getView().setEnable(false, "showcurrency", "finaccountdate");
            }
        }
    }

    /**
     * 追溯到真实卡片
     */
    private void showInitRealCardList() {
        // The generic "bos_list" form is opened in a new main tab, and the bill form it lists is
        // chosen further down.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 获得当前单据对象
        DynamicObject initFinCard = getModel().getDataEntity();
        // 传递到下游单据获取关联上游单据的唯一标识
        List<Long> realCardIdList = new ArrayList<>(1);
        List<String> assetunitlist = new ArrayList<>(1);
        // Each id goes in a one-element list under "realCard", "realCardMaster" and "assetunit";
        // the asset unit id is read as a string, while the other two are longs.
        Long realCardId = initFinCard.getDynamicObject("realcard").getLong("id");
        realCardIdList.add(realCardId);
        String assetunit = initFinCard.getDynamicObject("realcard.assetunit").getString("id");
        assetunitlist.add(assetunit);
        List<Long> realCardMasterIds = new ArrayList<>(1);
        realCardMasterIds.add(initFinCard.getLong("realcardmasterid"));
        parameter.getCustomParams().put("realCard", realCardIdList);
        parameter.getCustomParams().put("realCardMaster", realCardMasterIds);
        parameter.getCustomParams().put("assetunit", assetunitlist);
        parameter.getCustomParams().put("trackDownInitFin", true);
        String sourceType = initFinCard.getString("sourcetype");
        // For "SYNC" cards the list shows "fa_card_real" narrowed by a link-query id; every other
        // source type lists "fa_initcard_real" using the custom parameters alone.
        if ("SYNC".equals(sourceType)) {
            parameter.setBillFormId("fa_card_real");
            parameter.addLinkQueryPkId(realCardId);
        } else {
            parameter.setBillFormId("fa_initcard_real");
        }
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }
}
