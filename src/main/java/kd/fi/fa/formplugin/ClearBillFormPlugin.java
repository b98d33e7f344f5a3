/*
 * Runs the asset clearing bill form. It turns chosen real cards into entry rows, one per financial
 * card found for each, and keeps those rows consistent when cards are changed, deleted or partly
 * cleared. It also locks or unlocks clear quantity and original value on each row. A real card
 * picked in the F7 list goes from beforeF7RealCardSelect, which caches the clicked row, through
 * closedCallBack, which sets a page-cache flag so cardPropertyChanged skips the same change, into
 * selectCardCallBack and clearEntryBatchSetValue. A card typed into the cell goes through
 * propertyChanged, cardPropertyChanged and changeCardRow instead. Deletions pass real card ids
 * from beforeDeleteRow to afterDeleteRow through the page cache.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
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
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeModeConfUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.formplugin.importhandler.ClearBillImportHandler;
import kd.fi.fa.utils.FaFormCurPeriodBizUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaQFilter;
import kd.sdk.annotation.SdkDeprecated;

// 资产清理单单据插件
public class ClearBillFormPlugin extends FaBillBaseFormPlugin {
    /**
     * Used both as the property read from the real card and as the entry column it is copied into,
     * so both objects must use the same key.
     */
    private static final String CARD_NUM = "number";

    /**
     * Like CARD_NUM, this names both the real card property and the entry column, in
     * clearEntryBatchSetValue and setEntryRowByFinCard.
     */
    private static final String CARD_NAME = "assetname";

    // 删除关联行时缓存待删除的实物卡ids
    private static final String DELETE_PK_CACHENAME = "deletePKCacheName";

    // 选中实物卡时的回调函数名
    private static final String FINCARD_F7_CALLBACK = "fincardF7CallBack";

    // 选中实物卡时点击的行
    private static final String FINCARD_F7_CURINDEX_CACHE = "fincardF7CurIndexCache";

    // 是否是F7界面选中的实物卡填写行标志（1）
    private static final String FINCARD_F7_FLAG_CACHE = "fincardF7FlagCache";

    /**
     * 与租赁负债余额有关的字段
     */
    private static final String[] FIELDS_LEASE_BALANCE = {"leasedebtorigin", "leasedebtpresent", "noconfirmfincost"};

    private void setShortCuts() {

        // 1、构建快捷键参数
        JSONArray arrayItem = new JSONArray();
        // Each item pairs an event type with a key combination. The list is wrapped once more
        // below because addAction takes its arguments as an array.
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");// 要执行的事件类型
        item.put("shortCuts", "shift+m");// 要执行的促发事件的键盘事件
        arrayItem.add(item);

        // 2、获取视图代理，用来提交页面的功能调用
        IFormView formView = this.getView();
        // The client proxy carries the action to the page. Key presses it produces are handled in
        // customEvent under the event name shortCuts.
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);

        // 3、将data数组包裹为jsonarray
        JSONArray action = new JSONArray();
        action.add(arrayItem);

        // 4、调用addAction
        clientViewProxy.addAction("setShortCuts", action);
    }
    /**
     * 自定义事件处理
     *
     * @param e
     *            客户端自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only the shortCuts event with exactly the key string "[16,77]" reveals fetchdepreinfo,
        // which afterBindData hides on every bind. Any other key string is ignored.
        if ("shortCuts".equalsIgnoreCase(e.getEventName())) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"fetchdepreinfo"});

            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        // The normally hidden fetchdepreinfo button recomputes the bill's depreciation data
        // through ClearBillGenerateFacade.resetBeforeSave. It shows the returned log map in a new
        // window and does not save the bill itself.
        if ("fetchdepreinfo".equals(itemKey)) {
            final IDataModel model = this.getModel();
            // getDataEntity(true) asks for the entity with its entries, so the facade can read
            // every detail row.
            final DynamicObject clearBill = model.getDataEntity(true);
            final ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
            final Map<String, String> logMap = facade.resetBeforeSave(clearBill, true);
            final FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_deprehelp");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            // The log map is handed over under the custom parameter key deprelog, which the
            // fa_deprehelp form must read.
            parameter.setCustomParam("deprelog", logMap);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // The handler checks the incoming rows before the base class does its own import handling.
        ClearBillImportHandler billImport = new ClearBillImportHandler();
        billImport.beforeImportCheckData(getView(), e);
        super.beforeImportData(e);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // 导入时校验编码规则
        importCheckCodeRule("fa_clearbill", e, "org");
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // 导入后将源数据写入模型
        IDataModel model = this.getModel();
        ClearBillImportHandler billImport = new ClearBillImportHandler();
        // Runs after the base import, so the handler's source values are the last ones written
        // into the model.
        billImport.setSourceData2Model(model, e);
    }

    /**
     *
     * 注册控件监听:<br>
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // f7事件监听
        BasedataEdit realcardEdit = getView().getControl("realcard");
        // Every real card F7 goes through beforeF7RealCardSelect, which installs the close
        // callback that later feeds closedCallBack.
        realcardEdit.addBeforeF7SelectListener(this::beforeF7RealCardSelect);

        // org字段只显示叶子组织并增加过滤
        OrgEdit orgF7 = this.getControl("org");
        if (orgF7 != null) {
            // Only leaf organizations are listed. beforeOrgSelect narrows them further to
            // permitted organizations with enabled books.
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            orgF7.addBeforeF7SelectListener(this::beforeOrgSelect);
        }

        // 工具栏
        this.addItemClickListeners(new String[] {"tbmain"});

        // 折旧分析
        FaUtils.showDepreAnalyzeButton(this, "detail_entry");
    }

    /**
     * 加载数据后，补充分录卡片信息并设置字段可编辑性
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        // Only rows with a real card get number, name and a seq equal to their position plus one.
        // A row without a card keeps its old seq, so seq can have gaps.
        DynamicObjectCollection entrys = (DynamicObjectCollection)model.getValue("detail_entry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject card = (DynamicObject)entry.get("realcard");
            if (card != null) {
                entry.set("assetname", card.get("assetname"));
                entry.set("number", card.get("number"));
                entry.set("seq", i + 1);
            }
        }

        // 设置分录字段可编辑性
        this.initEnable();

        // 解决数据状态为Changed问题
        model.setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        // Branches on the operation type, whereas beforeDoOperation branches on the operate key.
        String type = ((AbstractOperate)args.getSource()).getType();
        // 清理来源
        String clearSource = (String)model.getValue("clearsource");
        // 需要在保存之后处理的操作
        List<String> doOperateType = Arrays.asList("unaudit", "unsubmit", "save");
        // After audit the whole form is reloaded through the refresh operation rather than patched
        // field by field.
        if ("audit".equals(type)) {
            getView().invokeOperation("refresh");
        }
        // After save, unsubmit or unaudit, the row locks are reapplied with the same
        // source-and-quantity rules that initEnable uses.
        if (doOperateType.contains(type)) {
            DynamicObjectCollection entrys = (DynamicObjectCollection)model.getValue("detail_entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject card = (DynamicObject)entry.get("realcard");
                if (card == null) {
                    continue;
                }
                // Example: a card with assetamount 1 on an APPLY bill locks clearqty and unlocks
                // assetvalue. A card with assetamount 5 on a manually added bill unlocks clearqty
                // and locks assetvalue.
                BigDecimal assetQty = card.getBigDecimal("assetamount");
                if (assetQty.compareTo(BigDecimal.ONE) == 0 && "APPLY".equals(clearSource)) {
                    // 制转生成单据 单一卡片 数量不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
                    // 制转生成单据 单一卡片 原值可编辑
                    getView().setEnable(Boolean.TRUE, i, new String[] {"assetvalue"});
                } else if (assetQty.compareTo(BigDecimal.ONE) != 0 && "APPLY".equals(clearSource)) {
                    // 制转生成单据 批量卡片 数量不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
                    // 制转生成单据 批量卡片 原值不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"assetvalue"});
                } else if (assetQty.compareTo(BigDecimal.ONE) == 0 && !"APPLY".equals(clearSource)) {
                    // 手工新增单据 单一卡片 数量不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
                    // 手工新增单据 单一卡片 原值可编辑
                    getView().setEnable(Boolean.TRUE, i, new String[] {"assetvalue"});
                } else {
                    // 手工新增单据 批量卡片 数量可编辑
                    getView().setEnable(Boolean.TRUE, i, new String[] {"clearqty"});
                    // 手工新增单据 批量卡片 原值不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"assetvalue"});
                }
                // 是否整单清理复选框不可编辑
                getView().setEnable(Boolean.FALSE, i, new String[] {"isclearall"});
            }
            // The lock changes alter no data, so the bill is reset to unchanged after them.
            model.setDataChanged(false);
        }
        // 如果反审核单据，刷新分录
        if ("unaudit".equals(type)) {
            // Unaudit also redraws the entry grid so the reapplied state is shown.
            getView().updateView("detail_entry");
        }
    }

    /**
     * Sets each row's locks from its real card's assetamount and the bill's clearsource. clearqty
     * is editable only on non-APPLY bills whose card quantity is not 1, assetvalue only when the
     * quantity is exactly 1, and isclearall never. Rows without a real card only get isclearall
     * locked. It is called after load, after every card change and after setPartValue.
     */
    private void initEnable() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("detail_entry");
        // 清理来源
        String clearSource = (String)model.getValue("clearsource");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject card = (DynamicObject)entry.get("realcard");
            // 是否整单清理复选框不可编辑
            getView().setEnable(Boolean.FALSE, i, new String[] {"isclearall"});
            if (card != null) {
                // compareTo ignores scale, so a quantity stored as 1.00 still counts as a single
                // unit.
                BigDecimal assetQty = card.getBigDecimal("assetamount");
                if (assetQty.compareTo(BigDecimal.ONE) == 0 && "APPLY".equals(clearSource)) {
                    // 制转生成单据 单一卡片 数量不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
                    // 制转生成单据 单一卡片 原值可编辑
                    getView().setEnable(Boolean.TRUE, i, new String[] {"assetvalue"});
                } else if (assetQty.compareTo(BigDecimal.ONE) != 0 && "APPLY".equals(clearSource)) {
                    // 制转生成单据 批量卡片 数量不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
                    // 制转生成单据 批量卡片 原值不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"assetvalue"});
                } else if (assetQty.compareTo(BigDecimal.ONE) == 0 && !"APPLY".equals(clearSource)) {
                    // 手工新增单据 单一卡片 数量不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"clearqty"});
                    // 手工新增单据 单一卡片 原值可编辑
                    getView().setEnable(Boolean.TRUE, i, new String[] {"assetvalue"});
                } else {
                    // 手工新增单据 批量卡片 数量可编辑
                    getView().setEnable(Boolean.TRUE, i, new String[] {"clearqty"});
                    // 手工新增单据 批量卡片 原值不可编辑
                    getView().setEnable(Boolean.FALSE, i, new String[] {"assetvalue"});
                }
            }
        }
    }

    /**
     * 数据绑定：<br>
     * 1、设置清理日期范围 <br>
     * 2、隐藏取折旧信息按钮并注册快捷键<br>
     * 3、设置租赁负债余额字段可见性
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置日期范围
        setDataRange();
        // 避免受模型值更改，数据状态变更为changed
        this.getModel().setDataChanged(false);
        // Hidden on every bind. Only the shortcut handled in customEvent shows it again for the
        // current view.
        this.getView().setVisible(Boolean.FALSE, new String[] {"fetchdepreinfo"});
        // 设置快捷键
        this.setShortCuts();
        setVisible4LeaseBalanceFields();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the upgrade-guide prompt is handled here. A Yes answer opens the guide modally in
        // add-new mode, marked with setHasRight(true).
        if ("show_upgradeguide".equals(messageBoxClosedEvent.getCallBackId())) {
            if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("fa_finori_upg_guide");
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }
        } else {
            // Every other confirm callback goes to the base class and then closes this view,
            // whatever the answer was.
            super.confirmCallBack(messageBoxClosedEvent);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // setInitValue writes clearsource, which setVisible4LeaseBalanceFields reads, so this
        // order must be kept.
        setInitValue();
        setVisible4LeaseBalanceFields();
    }

    /**
     * 属性变更事件。 分录各字段的联动性操作。
     */
    @Override
    @SdkDeprecated
    public void propertyChanged(final PropertyChangedArgs e) {

        final IDataModel model = this.getModel();

        // 获得属性名
        final String name = e.getProperty().getName();
        // 获取当前行标
        final int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
        // Only the first entry of the change set is used, so a change covering several rows acts
        // on its first row only.
        switch (name) {
            case "realcard":
                cardPropertyChanged(e);
                break;
            case "assetvalue":
                // Editing the value drives the rate: new value divided by the financial card's
                // originalval, at scale 10 rounded half-up. Example: 300 against an
                // original value of 1200 gives 0.2500000000. A zero original value falls back to
                // rate 1.
                final BigDecimal assetvalue = new BigDecimal(model.getValue("assetvalue", entryCurrentRowIndex).toString());
                final Object fincardModel = model.getValue("fincard", entryCurrentRowIndex);
                // Without a financial card there is nothing to scale, so the typed value stays as
                // it is.
                if (null == fincardModel) {
                    return;
                }
                final DynamicObject fincardObj = (DynamicObject)fincardModel;
                // The financial card is loaded from fa_card_fin so its amount fields are all
                // available for scaling.
                final DynamicObject fincard = BusinessDataServiceHelper.loadSingle(fincardObj.getPkValue(), "fa_card_fin");
                final BigDecimal originalval = fincard.getBigDecimal("originalval");
                BigDecimal rate = BigDecimal.ONE;
                if (originalval.compareTo(BigDecimal.ZERO) == 0) {
                    rate = BigDecimal.ONE;
                } else {
                    rate = assetvalue.divide(originalval, 10, RoundingMode.HALF_UP);
                }
                // Passing TRUE and true keeps the user's assetvalue. A partial rate then sets
                // isclearall to "0".
                setPartValue(rate, fincard, Boolean.TRUE, entryCurrentRowIndex, true);
                break;
            case "clearqty":
                // Quantity-driven scaling is skipped for single-unit cards, whose clearqty
                // initEnable also keeps locked.
                final BigDecimal assetQty = new BigDecimal(model.getValue("assetqty", entryCurrentRowIndex).toString());
                if (assetQty.compareTo(BigDecimal.ONE) == 0)
                    return;
                final BigDecimal clearQty = new BigDecimal(model.getValue("clearqty", entryCurrentRowIndex).toString());
                final Object fincardModel1 = model.getValue("fincard", entryCurrentRowIndex);
                if (null == fincardModel1) {
                    return;
                }
                final DynamicObject fincardObj1 = (DynamicObject)fincardModel1;
                final DynamicObject fincard1 = BusinessDataServiceHelper.loadSingle(fincardObj1.getPkValue(), "fa_card_fin");
                // Example: assetqty 4 and clearqty 1 give rate 0.2500000000, so a card with
                // originalval 1200 gets assetvalue 300 in setPartValue.
                rate = clearQty.divide(assetQty, 10, RoundingMode.HALF_UP);
                // FALSE and false make setPartValue recompute assetvalue from the rate and mark a
                // partial clear as "2" rather than "0".
                setPartValue(rate, fincard1, Boolean.FALSE, entryCurrentRowIndex, false);
                break;
            default:
                break;
        }
    }

    /**
     * Writes rate times each financial card amount into the row, each product rounded to the row
     * base currency's amount precision. The flags choose whether assetvalue is recomputed
     * (quantity path) or kept (value path), and which isclearall code a partial clear gets.
     * Example: rate 0.25 with accumdepre 400 writes addupdepre 100.
     */
    void setPartValue(BigDecimal rate, DynamicObject fincard, Boolean assetValueEdited, int rowIndex, boolean isAssetValueChange) {
        IDataModel model = this.getModel();
        // The writes are made in init mode, so setting assetvalue here does not fire the
        // assetvalue branch of propertyChanged again.
        model.beginInit();
        model.setValue("clearrate", rate, rowIndex);
        if (assetValueEdited) {
            // Full clear is "1" on both paths. Rate 1.0000000000 compares equal to ONE because
            // compareTo ignores scale.
            model.setValue("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "0", rowIndex);
        } else {
            model.setValue("isclearall", rate.compareTo(BigDecimal.ONE) == 0 ? "1" : "2", rowIndex);
        }

        final DynamicObject basecurrency = (DynamicObject)model.getValue("basecurrency", rowIndex);
        if (!isAssetValueChange) {
            // 根据数量清理要设置原值
            BigDecimal clearAssetValue = fincard.getBigDecimal("originalval").multiply(rate);
            clearAssetValue = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAssetValue);
            model.setValue("assetvalue", clearAssetValue, rowIndex);
        }

        BigDecimal clearAccumDepre = fincard.getBigDecimal("accumdepre").multiply(rate);
        clearAccumDepre = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearAccumDepre);
        model.setValue("addupdepre", clearAccumDepre, rowIndex);
        BigDecimal cleardecval = fincard.getBigDecimal("decval").multiply(rate);
        cleardecval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, cleardecval);
        model.setValue("decval", cleardecval, rowIndex);
        BigDecimal clearnetamount = fincard.getBigDecimal("netamount").multiply(rate);
        clearnetamount = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearnetamount);
        model.setValue("netamount", clearnetamount, rowIndex);
        BigDecimal clearpreresidualval = fincard.getBigDecimal("preresidualval").multiply(rate);
        clearpreresidualval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, clearpreresidualval);
        model.setValue("preresidualval", clearpreresidualval, rowIndex);
        model.endInit();
        // The grid is redrawn and the locks are reapplied after endInit, because the init-mode
        // writes above are not pushed to the view on their own.
        this.getView().updateView("detail_entry");
        this.initEnable();
        // 避免受模型值更改，数据状态变更为changed
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取选中数据，补充信息。
     *
     * @param evt
     */
    @Override
    @SdkDeprecated
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        final Object returnData = evt.getReturnData();
        final IDataModel model = this.getModel();
        if (returnData == null) {
            return;
        }

        // Only the real card F7 callback is handled. Other action ids are left to the base class
        // call above.
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), FINCARD_F7_CALLBACK)) {
            // 选择实物卡
            if (returnData instanceof ListSelectedRowCollection) {
                // The flag is set before any row is written. cardPropertyChanged, fired by
                // realcard writes, then returns early instead of adding the same rows a second
                // time.
                final ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnData;
                // 维护选中实物卡判断标志
                getPageCache().put(FINCARD_F7_FLAG_CACHE, "1");
                if (returnDataList.size() > 0) {// 取消选中实物卡时，返回空，不处理
                    // The clicked row index was cached by beforeF7RealCardSelect when the F7
                    // opened, since the close event does not carry it.
                    final int curIndex = Integer.parseInt(getPageCache().get(FINCARD_F7_CURINDEX_CACHE));

                    // The clicked row's old card rows are removed first, so a card picked again
                    // keeps its new rows. Then the new rows are added and empty rows are cleared,
                    // all in one init block followed by a single grid refresh. When the new rows
                    // cannot be built, the rows as they were come back and the error is shown.
                    this.getModel().beginInit();
                    List<DynamicObject> oldRows = new ArrayList<>(model.getEntryEntity("detail_entry"));
                    // 删除点击行原实物卡对应的行
                    afterClosedCallBackRemoveRow(curIndex);
                    try {
                        // 修改实物卡时，单据内容联动更新
                        selectCardCallBack(returnDataList, curIndex);
                    } catch (KDBizException e) {
                        model.getEntryEntity("detail_entry").clear();
                        model.getEntryEntity("detail_entry").addAll(oldRows);
                        this.getView().showErrorNotification(e.getMessage());
                    }
                    // 删除可能存在的空值行
                    model.clearNoDataRow();
                    this.getModel().endInit();
                    this.getView().updateView("detail_entry");
                }
                // The locks are reapplied and the flag is removed even when the selection came
                // back empty.
                initEnable();
                // 清除缓存信息
                getPageCache().remove(FINCARD_F7_FLAG_CACHE);
            }
        }
    }

    /**
     * 实物卡分录删除前事件，附加删除逻辑。
     */
    @Override
    public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        final String entryName = e.getEntryProp().getName();
        // Real card ids must be read now, because the rows no longer exist by the time
        // afterDeleteRow runs.
        if (entryName.equals("detail_entry")) {
            setBefDeleteCardPKsCache(e.getRowIndexs());
        }
    }

    /**
     * 实物卡分录删除后事件，附加删除逻辑。
     */
    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        final String entryName = e.getEntryProp().getName();
        if (entryName.equals("detail_entry")) {
            // One real card fills one row per financial card, so deleting any of its rows removes
            // the rest of them here.
            afterDeleteRelateCardRow();
        }
        // The grid is redrawn after any entry deletion, not only after detail_entry deletions.
        getView().updateView("detail_entry");
    }

    /**
     * 操作前事件：保存、提交、审核前补充分录折旧规则
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The current-period guide check runs for every operation, before any rule filling below.
        FaFormCurPeriodBizUtils.showGuideConfirm4EditView(args, this.getView(), "fa_clearbill", this);
        // 解决保存、提交、直接审核时单据折旧规则为空的情况
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        // Only save, submit and audit fill missing depreciation rules.
        if ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey)) {
            fillDepreRuleOnForm();
        }
    }

    /**
     * 填写单据折旧规则。为空时从清理策略取。
     */
    private void fillDepreRuleOnForm() {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");

        // Rows that already have a deprerule are left alone. A missing rule comes from the asset
        // policy for the financial card's book and category. It stays empty when the category id
        // or the clear rule id is zero, or when no policy is found.
        for (int i = 0; i < clearEntries.size(); i++) {
            DynamicObject entry = clearEntries.get(i);
            DynamicObject depreRule = entry.getDynamicObject("deprerule");

            // 若单据上没有折旧规则
            if (depreRule == null) {

                // 从清理策略
                DynamicObject finCard = entry.getDynamicObject("fincard");
                if (finCard != null) {
                    long assetBookId = finCard.getLong(Fa.id("assetbook"));
                    long assetCatId = finCard.getLong(Fa.id("assetcat"));

                    if (assetCatId != 0) {
                        AssetPolicyEntryModel policy =
                            AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBookId, assetCatId);
                        if (policy != null) {
                            long clearDepreRuleId = policy.getClearDepreRuleId();
                            if (clearDepreRuleId != 0) {
                                model.setValue("deprerule", clearDepreRuleId, i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置新增数据的默认值
     */
    private void setInitValue() {
        // When the context variable isChangingMainOrg is present, org is not reset to the default
        // below.
        Object isChangingMainOrg = this.getModel().getContextVariable("isChangingMainOrg");
        // 获取所有有效的业务组织
        List<Long> accountUnits = FaPermissionUtils.getAllBookAndPermissionOrgsV2(this.getView().getPageId(),"fa_clearbill");
        // 获取默认核算组织
        Long orgId = FaPermissionUtils.getDefaultAcctOrg(accountUnits);
        // 判断父视图有无
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        // The default accounting organization is applied only when the parent view's toString
        // starts with "FormView-fa_mainpage_grid". Bills opened from elsewhere keep the org they
        // already have.
        if (isChangingMainOrg == null && parentView != null
                && parentView.toString().indexOf("FormView-fa_mainpage_grid") == 0) {
            this.getModel().setValue("org", orgId);
        }
        // 获取业务组织
        Object orgObj = this.getModel().getValue("org");
        // The clear period defaults to the current period of the org's book. With no org or no
        // book it stays empty.
        if (orgObj != null) {
            // 获取当前业务组织的业务组织ID
            Long org = ((DynamicObject)orgObj).getLong("id");
            // 获取默认账簿
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org);
            if (mainBook != null) {
                // 获取主要账簿的当前期间
                this.getModel().setValue("clearperiod", mainBook.getLong("curperiod"));
            }
        }
        IDataModel model = this.getModel();
        model.setValue("billstatus", BillStatus.A);
        // The change mode default is looked up with the default accounting org computed above,
        // even when org itself came from elsewhere.
        model.setValue("changemode", FaChangeModeConfUtil.getChangeModeDefaultValue(orgId, "fa_clearbill"));
        model.setValue("clearsource", FaClearSourceEnum.ADDNEW);

        // This runs last, after clearperiod and changemode were already derived from the earlier
        // org value.
        if (getView() != null && parentView != null) {
            FaFormPermissionUtil.selectDefaultOrg(model,
                    parentView.getService(IPageCache.class), "fa_clearbill");
        }
    }

    /**
     * 设置清理日期控件的范围。
     */
    private void setDataRange() {
        // 设置清理日期
        FaBizUtils.setDate(getView(), "cleardate", (DateEdit)getControl("cleardate"),
            false, getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
    }

    /**
     * 实物卡分录，卡片信息F7弹出事件。
     *
     * @param evt
     */
    private void beforeF7RealCardSelect(final BeforeF7SelectEvent evt) {
        // 设置回调事件
        evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FINCARD_F7_CALLBACK));
        // Stored as a string because the page cache holds strings. closedCallBack parses it back
        // with Integer.parseInt.
        getPageCache().put(FINCARD_F7_CURINDEX_CACHE, String.valueOf(evt.getRow()));
        // 构造卡片F7过滤条件
        FaQFilter.realCardQFilter(getModel(), evt);
    }

    /**
     * 实物卡F7返回时的回调。 将选中的实物卡集合转化为单据内容，并注入。
     *
     * @param selectlist
     *            返回的实物卡集合
     * @param curIndex
     *            点击的行
     */
    public void selectCardCallBack(final ListSelectedRowCollection selectlist, final int curIndex) {

        // An empty selection adds no rows. closedCallBack already skips this case before calling.
        if (selectlist.size() == 0) {
            return;
        }

        // 获得清理日期所在月的月末日期，用来初始化单据的每一行。
        Date clearDate = (Date)this.getModel().getValue("cleardate");
        // The clear date is formatted to text and turned into the last day of its month, which
        // every new row gets as bizdate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String entryClearDate = getLastDayOfMonth(sdf.format(clearDate));
        // 获取选中的实物卡pks，并查询对应财务卡片
        Set<Object> realCardPKSet = getReturnCardPKSet(selectlist);
        // Financial cards are grouped by real card and then flattened. Rows therefore come out
        // grouped per real card, with group order following HashMap iteration.
        Map<Long, List<DynamicObject>> finCardsMap = queryFinCardsMap(realCardPKSet);
        try {
            List<DynamicObject> finCards = new ArrayList<>();
            finCardsMap.forEach((key, value) -> {
                finCards.addAll(value);
            });

            // 批量新增分录行
            Date date = sdf.parse(entryClearDate);
            // All new rows are created in one batch after the existing ones.
            clearEntryBatchSetValue(finCards, date);
        } catch (Exception e1) {
            // 出错时不新增分录行
            throw new KDBizException(ResManager.loadKDString("所选卡片无法生成清理分录，请检查卡片资料是否完整。", "ClearBillFormPlugin_0", "fi-fa-formplugin"));
        }
    }

    /**
     * 删除点击行原实物卡对应的分录行
     *
     * @param curIndex
     */
    private void afterClosedCallBackRemoveRow(final int curIndex) {
        IDataModel model = this.getModel();
        // A negative index or a row without a real card removes nothing.
        if (curIndex < 0) {
            return;
        }
        DynamicObject realCard = (DynamicObject)model.getValue("realcard", curIndex);
        if (realCard == null) {
            return;
        }
        Set<String> realCardIds = new HashSet<>();
        realCardIds.add(realCard.getPkValue().toString());
        // The id goes in as its string form, matching how the other callers pass real card ids to
        // removeOldRows.
        removeOldRows("detail_entry", "realcard", realCardIds, Boolean.TRUE);
    }

    /**
     * 资产组织F7：增加有权限且已启用账簿的组织过滤
     */
    private void beforeOrgSelect(final BeforeF7SelectEvent evt) {
        // 权限过滤
        List<Long> orgs =
            FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_clearbill", "47156aff000000ac");
        // The organization list comes from permission checks that also require an enabled book.
        // The permission item string is passed as it stands.
        final QFilter qFilter = new QFilter("id", "in", orgs);
        // 获取单据过滤条件，添加资产组织过滤
        final List<QFilter> filters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        // The filter is added to the list's existing QFilters, so it narrows them rather than
        // replacing them.
        filters.add(qFilter);
    }

    /**
     * 从selectlist中获取被选中实物卡pk集合
     *
     * @param selectlist
     *            选中的数据集合
     * @return 选中实物卡pk集合
     */
    private Set<Object> getReturnCardPKSet(final ListSelectedRowCollection selectlist) {
        // A set drops repeated primary keys, so a card selected twice yields one id.
        Set<Object> realCardIds = new HashSet<>();
        for (final ListSelectedRow row : selectlist) {
            realCardIds.add(row.getPrimaryKeyValue());
        }
        return realCardIds;
    }

    /**
     * 实物卡分录删除前事件，由于可能会涉及多个财务卡片的删除，以实物卡作为纽带，缓存所有实物卡pk，用于后续删除关联行
     *
     * @param rows
     *            待删除的实物卡分录行下标
     */
    private void setBefDeleteCardPKsCache(final int[] rows) {
        // With a null or empty array nothing is cached, so afterDeleteRelateCardRow finds no key
        // and does nothing.
        if (rows == null || rows.length == 0) {
            return;
        }
        Set<Object> realCardIds = new HashSet<>();
        final IDataModel model = this.getModel();
        for (int i : rows) {
            DynamicObject realCard = (DynamicObject)model.getValue("realcard", i);
            // Rows without a real card add nothing. If none has one, an empty set is still cached
            // and removes no rows later.
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
            }
        }
        // 将待删除的实物卡PK集转化为String存入缓存
        final String pkStr = SerializationUtils.toJsonString(realCardIds);
        // Serialized to JSON because the page cache holds strings. afterDeleteRelateCardRow reads
        // it back once and then removes the key.
        getPageCache().put(DELETE_PK_CACHENAME, pkStr);
    }

    /**
     * 实物卡分录删除后事件（afterDeleteRow）触发时，调用该方法，删除与被删除实物卡关联的财务卡片行
     */
    private void afterDeleteRelateCardRow() {
        if (getPageCache().get(DELETE_PK_CACHENAME) == null)
            return;

        // 获取待删除pks
        final Set<Object> realCardIds =
            SerializationUtils.fromJsonString(getPageCache().get(DELETE_PK_CACHENAME), Set.class);
        // The element type after JSON parsing is not fixed, so ids are turned into strings before
        // matching.
        final Set<String> idStrs = realCardIds.stream().map(Object::toString).collect(Collectors.toSet());
        // 删除对应PK缓存
        getPageCache().remove(DELETE_PK_CACHENAME);
        // 删除行
        removeOldRows("detail_entry", "realcard", idStrs, Boolean.TRUE);
    }

    /**
     * 实物卡分录，卡片列更变事件。
     *
     * @param e
     */
    private void cardPropertyChanged(final PropertyChangedArgs e) {
        final ChangeData changeData = e.getChangeSet()[0];
        if (changeData == null) {
            return;
        }

       // 实物卡F7选择触发实物卡更变事件，无需重复执行
       Object f7Flag = getPageCache().get(FINCARD_F7_FLAG_CACHE);
       // closedCallBack sets this flag while it writes rows for an F7 selection, so the resulting
       // realcard change needs no handling here.
       if (f7Flag != null) {
            return;
       }
        final DynamicObject card = (DynamicObject)changeData.getNewValue(); // 新设实物卡
        final DynamicObject oldCard = (DynamicObject)changeData.getOldValue();// 被改变实物卡
        final int curIndex = changeData.getRowIndex();
        // 判断是否为实物卡删除行为
        if (card == null) {
            // Clearing the card cell empties the row and removes the old card's other rows. A
            // change from null to null falls through to the refresh below.
            if (oldCard != null) {
                setEmptyRow(curIndex, oldCard.getPkValue());
                return;
            }
        } else {// 判断实物卡录入合理性
            final Date date = (Date)this.getModel().getValue("cleardate");
            // org_id is cast straight to a Long, so a card can only be typed in after the bill has
            // an organization.
            long orgId = (Long)this.getModel().getValue("org_id");
            // 是否为实物卡可用状态校验
            Set<Long> cardIds = new HashSet<>(1);
            cardIds.add(card.getLong("id"));
            // An empty message means the card's business status passes. Any text is shown as an
            // error after the card's rows are removed.
            String msg = FaUtils.checkRealCardBizStatus(cardIds);
            if (!msg.isEmpty()) {
                removeOldRow("detail_entry", "realcard", card.getPkValue().toString(), Boolean.TRUE);
                this.getView().showErrorNotification(msg);
                return;
            }
            // 是否为可用实物卡校验
            Set<Long> existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds, BusyTypeDetailEnum.REAL_FIN_CHG, null);
            // The card must also be among the current real cards for the clear date and org under
            // REAL_FIN_CHG. Otherwise its rows are removed and an error is shown.
            if (!existCards.containsAll(cardIds)) {
                removeOldRow("detail_entry", "realcard", card.getPkValue().toString(), Boolean.TRUE);
                FaUtils.showErrorRealCardMsg(1, null, card, getView());
                return;
            }
            changeCardRow(changeData);

        }
        getView().updateView("detail_entry");
        initEnable();
    }

    /**
     * 处理单卡片更变事件
     *
     * @param changeData
     */
    private int changeCardRow(final ChangeData changeData) {
        // Returns the number of rows inserted beyond the edited one. Example: a new card with
        // three financial cards at row 2 fills row 2, inserts rows 3 and 4, and returns 2. With no
        // financial cards nothing changes and 0 is returned.
        int result = 0;
        IDataModel model = this.getModel();
        final DynamicObject oldCard = (DynamicObject)changeData.getOldValue();
        final DynamicObject newCard = (DynamicObject)changeData.getNewValue();
        // 获取新卡对应的全部财务卡片行
        Set<Object> realCardPKSet = new HashSet<>();
        realCardPKSet.add(newCard.getPkValue());
        List<DynamicObject> fincards = queryFinCards(realCardPKSet);
        int count = fincards.size();
        if (count == 0) {
            return result;
        }
        // 初始化相关变量
        Boolean isfirstRow = Boolean.TRUE;
        int curIndex = changeData.getRowIndex();
        int curRow = curIndex;
        // 获得清理日期所在月的月末日期，用来初始化单据的每一行。
        Date clearDate = (Date)this.getModel().getValue("cleardate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String entryClearDate = getLastDayOfMonth(sdf.format(clearDate));
        // 更新分录行
        model.beginInit();
        DynamicObject realCardDy;
        // The first financial card reuses the edited row, whose realcard already holds the new
        // card. Each later card gets a newly inserted row with realcard set explicitly.
        // setEntryRowByFinCard therefore runs with initCard FALSE.
        for (final DynamicObject fincard : fincards) {
            realCardDy = fincard.getDynamicObject("realcard");
            // 获取当前行，和是否为首行
            if (!isfirstRow) {// 非首行，则插入一行
                curRow = model.insertEntryRow("detail_entry", curRow);
                // 设置卡片
                model.setValue("realcard", realCardDy, curRow);
                result++;
            } else {// 首行则改标志位
                isfirstRow = Boolean.FALSE;
            }
            // 设置其余字段
            setEntryRowByFinCard(model, fincard, curRow, Boolean.FALSE, entryClearDate);
            model.setValue("profitcenter", fincard.getDynamicObject("profitcenter"), curRow);
            curRow++;
        }
        model.endInit();
        // 删除原卡片对应行
        if (oldCard != null) {
            removeOldRow("detail_entry", "realcard", oldCard.getPkValue().toString(), Boolean.TRUE);
        }
        return result;
    }

    /**
     * 查询实物卡对应的财务卡片，剔除"原始数据"标志的财务卡片行
     *
     * @param realCardPKSet
     *            实物卡pk集合
     * @return
     */
    private List<DynamicObject> queryFinCards(final Set<Object> realCardPKSet) {
        // 初始化正常财务卡片集合
        List<DynamicObject> correctFinCards = new ArrayList<>(16);
        // 搜索实物卡相关财务卡片
        List<DynamicObject> finCards = FaUtils.queryFinCards(realCardPKSet);
        // Financial cards flagged originaldata are dropped, so changeCardRow makes rows only from
        // the others.
        finCards.stream().forEach(t -> {
            Boolean originalData = t.getBoolean("originaldata");
            if (!originalData) {
                correctFinCards.add(t);
            }
        });
        return correctFinCards;
    }

    /**
     * Builds one row per financial card and creates them all in one batch call. The values in each
     * addRow array are matched by position to the addField calls above, so the two orders must
     * stay the same. Each row starts as a full clear: clearqty equals the real card's assetamount,
     * clearrate is 1 and the amounts are copied unscaled.
     */
    private void clearEntryBatchSetValue(final List<DynamicObject> finCards, final Date entryClearDate) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("realcard");
        setter.addField("fincard");
        setter.addField(CARD_NUM);
        setter.addField(CARD_NAME);
        setter.addField("depreuse");
        setter.addField("measureunit");
        setter.addField("assetqty");
        setter.addField("clearqty");
        setter.addField("basecurrency");
        setter.addField("assetvalue");
        setter.addField("addupdepre");
        setter.addField("decval");
        setter.addField("netamount");
        setter.addField("preresidualval");
        setter.addField("bizdate");
        setter.addField("clearrate");
        setter.addField("profitcenter");
        setter.addField("deprerule");

        for (final DynamicObject fincard : finCards) {
            DynamicObject realCard = fincard.getDynamicObject("realcard");
            // 从清理策略获取清理折旧规则
            Long clearDepreRulePk = null;
            // clearDepreRulePk stays null when there is no category, no policy or a zero rule id.
            // The row's deprerule is then empty until fillDepreRuleOnForm tries again on save,
            // submit or audit.
            long assetBookId = fincard.getLong("assetbook_id");
            DynamicObject assetCat = fincard.getDynamicObject("assetcat");
            if (assetCat != null) {
                AssetPolicyEntryModel policy =
                    AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBookId, assetCat.getLong("id"));
                if (policy != null) {
                    long clearDepreRuleId = policy.getClearDepreRuleId();
                    if (clearDepreRuleId != 0) {
                        clearDepreRulePk = clearDepreRuleId;
                    }
                }
            }
            // References are passed as primary keys. Profitcenter is passed as the raw id read
            // through Fa.id.
            setter.addRow(new Object[] {realCard.getPkValue(), fincard.getPkValue(), realCard.getString(CARD_NUM),
                realCard.getString(CARD_NAME),
                // 折旧用途
                fincard.getDynamicObject("depreuse").getPkValue(),
                // 计量单位
                realCard.getDynamicObject("unit").getPkValue(),
                // 原数量：实物卡数量
                realCard.getBigDecimal("assetamount"),
                // 清理数量-默认值：实物卡数量
                realCard.getBigDecimal("assetamount"),
                // 本位币：取自账簿本位币
                fincard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency")).getPkValue(),
                fincard.getBigDecimal("originalval"), // 清理原值
                fincard.getBigDecimal("accumdepre"), // 清理累计折旧
                fincard.getBigDecimal("decval"), // 清理减值准备
                fincard.getBigDecimal("netamount"), // 清理净值
                fincard.getBigDecimal("preresidualval"), // 清理残值
                entryClearDate, // 业务日期
                BigDecimal.ONE, // 清理比例
                fincard.getLong(Fa.id("profitcenter")), // 利润中心
                clearDepreRulePk // 折旧规则
            });
        }
        model.batchCreateNewEntryRow("detail_entry", setter);
    }

    /**
     * 基于查询得到的财务卡片，设置清理单据行的辅助方法， 该方法功能部分与值设置联动功能重叠
     *
     * @param model
     *            模型容器
     * @param fincard
     *            财务卡片
     * @param curRow
     *            当前行
     * @param initCard
     *            卡片信息是否需要初始化标志
     * @param entryClearDate
     *            清理日期
     */
    private void setEntryRowByFinCard(final IDataModel model, final DynamicObject fincard, final int curRow,
        final Boolean initCard, final String entryClearDate) {
        // Fills one existing row field by field with the same values clearEntryBatchSetValue uses
        // for new rows. realcard is written only when initCard is true.
        DynamicObject realCardDy = fincard.getDynamicObject("realcard");
        if (initCard) {// 是否初始化实物卡片
            model.setValue("realcard", realCardDy.getLong("id"), curRow);
        }

        // 更新财务相关字段
        model.setValue("fincard", fincard.getPkValue(), curRow);
        model.setValue("number", realCardDy.getString(CARD_NUM), curRow);
        model.setValue("assetname", realCardDy.getString(CARD_NAME), curRow);
        model.setValue("depreuse", fincard.getDynamicObject("depreuse").getPkValue(), curRow);
        model.setValue("measureunit", realCardDy.getDynamicObject("unit").getPkValue(), curRow);
        BigDecimal assetQty = realCardDy.getBigDecimal("assetamount");
        model.setValue("assetqty", assetQty, curRow);
        model.setValue("clearqty", assetQty, curRow);// 默认与实物卡数量相同
        // 币别
        Object baseCurrencyPK = fincard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency")).getPkValue();
        model.setValue("basecurrency", baseCurrencyPK, curRow);
        // 清理资产原值
        model.setValue("assetvalue", fincard.getBigDecimal("originalval"), curRow);
        // 清理累计折旧
        model.setValue("addupdepre", fincard.getBigDecimal("accumdepre"), curRow);
        // 清理减值准备
        model.setValue("decval", fincard.getBigDecimal("decval"), curRow);
        // 清理净值
        model.setValue("netamount", fincard.getBigDecimal("netamount"), curRow);
        // 清理残值
        model.setValue("preresidualval", fincard.getBigDecimal("preresidualval"), curRow);
        // 业务日期：清理日期所在月的月末
        model.setValue("bizdate", entryClearDate, curRow);
        // Rate 1 marks a full clear until the user edits assetvalue or clearqty.
        model.setValue("clearrate", BigDecimal.ONE, curRow);
        // 从清理策略获取清理折旧规则
        long assetBookId = fincard.getLong("assetbook_id");
        DynamicObject assetCat = fincard.getDynamicObject("assetcat");
        // Unlike fillDepreRuleOnForm, this writes deprerule whenever the policy has a rule,
        // replacing any value already on the row. Without a rule the row's value is left
        // untouched.
        if (assetCat != null) {
            AssetPolicyEntryModel policy =
                AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBookId, assetCat.getLong("id"));
            if (policy != null) {
                long clearDepreRuleId = policy.getClearDepreRuleId();
                if (clearDepreRuleId != 0) {
                    model.setValue("deprerule", clearDepreRuleId, curRow);
                }
            }
        }
    }

    /**
     * 获取字符串表示的月末日期
     *
     * @param yearMonth
     *            日期(yyyy-MM-dd)
     * @return 月末日期(yyyy-MM-dd)
     */
    private String getLastDayOfMonth(final String yearMonth) {
        // Only the year and month parts of the string are read. The day part is ignored.
        int year = Integer.parseInt(yearMonth.split("-")[0]);
        int month = Integer.parseInt(yearMonth.split("-")[1]);

        // The 1-based month from the string lands one month ahead in the 0-based Calendar field.
        // For example, month 3 selects April, and month 12 rolls into January of the next year.
        Calendar cal = Calendar.getInstance();
        // 年
        cal.set(Calendar.YEAR, year);
        // 月：月份从0开始，此处即为下一个月
        cal.set(Calendar.MONTH, month);
        // 日：设为下月1号的前一天，即本月最后一天
        int firstDay = cal.getMinimum(Calendar.DAY_OF_MONTH);
        // getMinimum(DAY_OF_MONTH) is 1, so day 0 is set. The lenient Calendar rolls that back to
        // the last day of the month from the string, for example 31 for month 3.
        cal.set(Calendar.DAY_OF_MONTH, firstDay - 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The time of day left over from Calendar.getInstance is dropped by the date-only pattern.
        return sdf.format(cal.getTime());
    }

    /**
     * 将Row改变为空行，即实物卡基本信息为空、财务卡片数据删除
     * 用于原实物卡被清空
     *
     * @param index
     *            行
     * @param value
     *            实物卡pk值
     */
    private void setEmptyRow(final int index, final Object value) {
        // Clears the row's card and amount fields, then removes the old card's other rows. The
        // cleared row itself stays, because its realcard is now null.
        IDataModel model = this.getModel();
        model.setValue("realcard", null, index);
        model.setValue("number", null, index);
        model.setValue("assetname", null, index);
        model.setValue("depreuse", null, index);
        model.setValue("measureunit", null, index);
        model.setValue("clearqty", null, index);
        model.setValue("basecurrency", null, index);
        model.setValue("clearfare", null, index);
        model.setValue("clearincome", null, index);
        model.setValue("assetvalue", null, index);
        model.setValue("addupdepre", null, index);
        model.setValue("decval", null, index);
        model.setValue("netamount", null, index);
        model.setValue("preresidualval", null, index);
        model.setValue("remark", null, index);
        model.setValue("fincard", null, index);
        removeOldRow("detail_entry", "realcard", value.toString(), Boolean.TRUE);
    }

    /**
     * 删除原单据中同实物卡的行
     *
     * @param entryName
     *            分录名
     * @param fieldName
     *            字段名
     * @param value
     *            实物卡pk值
     * @param initFlag
     *            初始化标志
     * @return 删除行数目
     */
    private int removeOldRow(final String entryName, final String fieldName, final String value, final Boolean initFlag) {
        // An empty id removes nothing and returns 0.
        if (value.isEmpty()) {
            return 0;
        }
        Set<String> realCardIds = new HashSet<>();
        realCardIds.add(value);
        // Hands a one-element set to removeOldRows and returns its result.
        return removeOldRows(entryName, fieldName, realCardIds, initFlag);
    }

    /**
     * 返回实物卡对应的所有财务卡片，按实物卡分组。
     *
     * @param realCardPKSet
     *            实物卡pk集合
     * @return 实物卡 PK -> 财务卡数据列表
     */
    private Map<Long, List<DynamicObject>> queryFinCardsMap(final Set<Object> realCardPKSet) {
        // 将财务卡片集合转化为实物卡pk -> 财务卡片 DynamicObject 的映射
        List<DynamicObject> finCardLst = FaUtils.queryFinCards(realCardPKSet);
        // Unlike queryFinCards, this keeps every financial card returned, including those flagged
        // originaldata.
        return finCardslist2Map(finCardLst);
    }

    /**
     * 将 list 数据结构形式的 finCards 转化为 Map
     *
     * @param finCards
     *            需要转化的 finCards
     * @return
     */
    private Map<Long, List<DynamicObject>> finCardslist2Map(final List<DynamicObject> finCards) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        DynamicObject realCardDy;
        for (final DynamicObject finCard : finCards) {
            realCardDy = finCard.getDynamicObject("realcard");
            // The key is rebuilt from the primary key's string form, so it is a Long whatever type
            // getPkValue returns.
            Long realCardId = Long.valueOf(realCardDy.getPkValue().toString());
            List<DynamicObject> realCardFinCards = result.get(realCardId);
            if (realCardFinCards != null) {// 已经存在该Key -> Value 转化，则直接添加至value
                realCardFinCards.add(finCard);
            } else {// 否则创建一个新的键值对
                List<DynamicObject> dys = new ArrayList<>();
                dys.add(finCard);
                result.put(realCardId, dys);
            }
        }
        return result;
    }

    /**
     * 设置单据体中与租赁负债余额有关字段的可见性。 清理来源为租赁终止或租赁部分终止时可见
     */
    private void setVisible4LeaseBalanceFields() {
        String clearSource = (String)getModel().getValue("clearsource");
        // clearsource is compared with the enum names. The lease fields show only for the two
        // lease termination sources, and every other source hides them.
        if (clearSource.equals(FaClearSourceEnum.LEASE_TERMINATION.name())
                || clearSource.equals(FaClearSourceEnum.LEASE_PARTTERMINATION.name())) {
            this.getView().setVisible(true, FIELDS_LEASE_BALANCE);
        } else {
            this.getView().setVisible(false, FIELDS_LEASE_BALANCE);
        }
    }
}
