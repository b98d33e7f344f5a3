/*
 * Drives a seven-step upgrade guide form whose entry grid shows, for each step, a confirmation
 * flag and the user and time that confirmed it. On creation the rows come from the stored
 * upgrade-guide-confirm operation log, or a default step list is built and logged at once. The log
 * row id is kept in the page cache, so later saves update that row instead of inserting another.
 * Ticking a step locks its checkbox, and ticking the card-data step also checks whether any card
 * data is still not upgraded. The confirm button rebuilds the step list from the grid, writes it
 * to the log and closes the form.
 */
package kd.fi.fa.formplugin.assetcard;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.Fa;

/**
 * @Description:原始数据升级指引编辑插件
 */
public class FaFinOriginalDataUpgradeGuideEditPlugin extends AbstractFormPlugin implements CellClickListener {
    private static Log log = LogFactory.getLog(FaFinOriginalDataUpgradeGuideEditPlugin.class);

    private static final String BUTTON_CONFIRM = "confirm";

    /**
     * Page-cache key for the id of the log row that holds the step list. It is set when a log is
     * read or first inserted, and recordOperationLog reads it to choose between insert and update.
     */
    private static final String KEY_LOGID="logId";//指引信息确认日志id

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The key registered here is the one click() reacts to. Cell clicks on the entry grid go
        // to cellClick below.
        this.addClickListeners(new String[]{BUTTON_CONFIRM});
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    /**
     * 列表选择事件监听（单元格点击）
     *
     * @param evt
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int row = evt.getRow();
        // Row 0 is the card-data step whenever the rows follow the order built by initGuideSteps,
        // so only that step's name cell opens a list.
        if ("step".equals(fieldKey) && row==0) {//点击第一行的指引信息，打开已升级财务卡片列表
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillFormId("fa_upgraded_assetbook");
            showParameter.setFormId("bos_list");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Double clicks are ignored; this method exists only to satisfy CellClickListener.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        //设置分录数据
        TableValueSetter tableValueSetter = new TableValueSetter();
        // Each map holds the keys step, status, operateuser and operatetime, and each key is used
        // directly as an entry field name, so the keys must match the grid's field keys.
        List<Map<String, Object>> stepMapList = this.getGuideStepByOpLog();

        // Confirmed rows are collected here and locked only after batchCreateNewEntryRow, because
        // the rows must exist before setEnable can target them by index.
        Set<Integer> alreadyConfirmIndexSet = new HashSet<>(3);
        if (CollectionUtils.isNotEmpty(stepMapList)) {
            int index = 0;
            for (Map<String, Object> stepMap : stepMapList) {
                for (Map.Entry<String, Object> stepEntry : stepMap.entrySet()) {
                    tableValueSetter.set(stepEntry.getKey(), stepEntry.getValue(), index);
                    // Boolean.TRUE.equals treats a null or non-Boolean status as unconfirmed.
                    if (stepEntry.getKey().equals("status") && Boolean.TRUE.equals(stepEntry.getValue())) {
                        alreadyConfirmIndexSet.add(index);
                    }
                }
                index++;
            }
        }
        dataModel.batchCreateNewEntryRow("entryentity", tableValueSetter);
        for (Integer index : alreadyConfirmIndexSet) {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"status"});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("status".equals(propertyName)) {//步骤确认状态变更
            // Only the first change is read, so this assumes one cell changed at a time.
            ChangeData changeData = e.getChangeSet()[0];
            Boolean newVal = (Boolean) changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            String stepName = (String) this.getModel().getValue("step", rowIndex);
            // A step is identified by its localized display name, which is the same string
            // initGuideSteps puts in the row.
            if (ResManager.loadKDString("升级卡片原始数据", "FaFinOriginalDataUpgradeGuideEditPlugin_0", "fi-fa-formplugin",
                            new Object[0]).equals(stepName)
                    && newVal) {//第一行已升级
                //validate是否还有未成功升级的原始数据
                this.checkHasUnSuccess4Upgrade(true);
            }
            if (newVal) {//设置已确认过的行状态字段状态为不可编辑
                // Once a step is ticked it cannot be unticked in this form.
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"status"});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Button button = (Button) evt.getSource();
        String operationKey = button.getKey();
        if (BUTTON_CONFIRM.equals(operationKey)) {//保存设置并关闭表单
            //升级指引信息日志记录
            DynamicObjectCollection stepEntries = this.getModel().getEntryEntity("entryentity");
            List<Map<String, Object>> stepMapList = new ArrayList<>(3);
            // The check runs once, before the loop; when data is still not upgraded it also shows
            // the tip.
            boolean hasUnSuccess = this.checkHasUnSuccess4Upgrade(true);
            for (DynamicObject stepObj : stepEntries) {
                Map<String, Object> stepMap = new HashMap<>(4);
                String stepName = stepObj.getString("step");
                DynamicObject opUser = stepObj.getDynamicObject("operateuser");
                Date opTime = stepObj.getDate("operatetime");
                Boolean status = stepObj.getBoolean("status");
                if (ResManager.loadKDString("升级卡片原始数据", "FaFinOriginalDataUpgradeGuideEditPlugin_0", "fi-fa-formplugin",
                                new Object[0]).equals(stepObj.getString("step"))
                        && hasUnSuccess) {//存在未成功升级的原始数据
                    // The card-data step is saved as unconfirmed while unupgraded data remains,
                    // even if it is ticked in the grid. Its user then becomes null, while its time
                    // keeps whatever the grid held.
                    status = Boolean.FALSE;
                }

                stepMap.put("step", stepName);
                stepMap.put("status", status);
                // A confirmed step with no time gets the current time. An unconfirmed step keeps
                // the grid value, which may be null.
                stepMap.put("operatetime", (status && opTime == null) ? new Date() : opTime);
                // Only the user id is stored, so the JSON holds a number. On reload that id is set
                // into the operateuser field.
                Long opUserId = null;
                if (status) {
                    if (opUser == null) {
                        opUserId = RequestContext.get().getCurrUserId();
                    } else {
                        opUserId = opUser.getLong("id");
                    }
                }
                stepMap.put("operateuser", opUserId);
                stepMapList.add(stepMap);
            }
            //结果记录到升级指引日志中
            this.recordOperationLog(stepMapList);
            this.getView().close();
        }
    }

    //获取升级指引信息日志，返回步骤对象列表
    private List<Map<String, Object>> getGuideStepByOpLog() {
        LogORM logORM = LogORM.create();
        DynamicObjectCollection logObjs = logORM.query("fa_operation_log",
                Fa.comma(new String[]{"id", "result", "result_tag"}), new QFilter[]{new QFilter("optype", "=", FaOperationOpTypeEnum.UPGRADEGUIDECONFIRM.name())}, 1, 0);
        if (CollectionUtils.isEmpty(logObjs)) {
            log.info("logObjs is empty!");
            return this.initGuideSteps();
        }
        // Only the first returned row is used.
        DynamicObject logObj = logObjs.get(0);
        // The log id has not been cached yet at this point, so initGuideSteps inserts a new log
        // row rather than updating this one.
        if (logObj == null || StringUtils.isEmpty(logObj.getString("result_tag"))) {
            log.info("logObj is null or result_tag is empty!");
            return this.initGuideSteps();
        }
        Long logId = logObj.getLong("id");
        // The id is cached before any save, so the confirm button later updates this same row.
        this.getPageCache().put(KEY_LOGID,String.valueOf(logId));
        String result = logObj.getString("result_tag");
        String resultSelf = logObj.getString("result");
        log.info("logObj id is {}, resultSelf is : {}, result_tag is : {}", new Object[]{logId, resultSelf, result});
        // result_tag holds the JSON array written by recordOperationLog.
        List<Map<String, Object>> list = JSONArray.parseObject(result, List.class);
        // Steps are keyed by name. Collectors.toMap throws IllegalStateException if two stored
        // steps share a name.
        Map<Object, Map<String, Object>> step2Map = list.stream().collect(Collectors.toMap(k -> k.get("step"),
                v -> v));
        boolean containsFalse = step2Map.values().stream().anyMatch(v -> !(Boolean) v.get("status"));//存在未确认的步骤
        // If any step is unconfirmed, the current default list is rebuilt and the stored status,
        // user and time are copied onto steps whose names match. Stored steps missing from the
        // defaults are dropped. initGuideSteps overwrites the cached row with all-false defaults,
        // so the merged values are written back to it at once.
        if (containsFalse) {//日志记录中有未完成的步骤信息-重新初始化一次最新的指引步骤
            List<Map<String, Object>> mapList = this.initGuideSteps();
            for (Map<String, Object> map : mapList) {
                Object step = map.get("step");
                if (step2Map.containsKey(step)) {//沿用日志中的步骤确认信息
                    Map<String, Object> logMap = step2Map.get(step);
                    map.put("operateuser", logMap.get("operateuser"));
                    map.put("operatetime", logMap.get("operatetime"));
                    map.put("status", logMap.get("status"));
                }
            }
            this.recordOperationLog(mapList);
            return mapList;
        }
        // When every stored step is confirmed, the stored list is returned as it is, and steps
        // added to initGuideSteps since then do not appear.
        return list;
    }

    //初始化指引步骤，返回步骤对象列表
    private List<Map<String, Object>> initGuideSteps() {
        List<Map<String, Object>> stepMapList = new ArrayList<>(8);
        // i runs from 0 to 6, giving seven steps, and this index order becomes the row order. The
        // case 5 resource key ends in _7 because _5 is used by the tip text.
        for (int i = 0; i <= 6; i++) {//步骤共7项
            Map<String, Object> stepMap = new HashMap<>();

            String stepName = null;
            switch (i) {
                case 0://升级卡片原始数据
                    stepName = ResManager.loadKDString("升级卡片原始数据", "FaFinOriginalDataUpgradeGuideEditPlugin_0", "fi-fa-formplugin",
                            new Object[0]);
                    break;
                case 1://升级对账取数规则
                    stepName = ResManager.loadKDString("升级对账取数规则", "FaFinOriginalDataUpgradeGuideEditPlugin_1", "fi-fa-formplugin",
                            new Object[0]);
                    break;
                case 2://升级结账检查项
                    stepName = ResManager.loadKDString("升级结账检查项", "FaFinOriginalDataUpgradeGuideEditPlugin_2", "fi-fa-formplugin",
                            new Object[0]);
                    break;
                case 3://凭证模板更新
                    stepName = ResManager.loadKDString("凭证模板更新", "FaFinOriginalDataUpgradeGuideEditPlugin_3", "fi-fa-formplugin",
                            new Object[0]);
                    break;
                case 4://智能方案升级
                    stepName = ResManager.loadKDString("智能方案升级", "FaFinOriginalDataUpgradeGuideEditPlugin_4", "fi-fa-formplugin",
                            new Object[0]);
                    break;
                case 5://归档方案升级
                    stepName = ResManager.loadKDString("归档方案升级", "FaFinOriginalDataUpgradeGuideEditPlugin_7", "fi-fa-formplugin",
                            new Object[0]);
                    break;
                case 6://二开兼容确认
                    stepName = ResManager.loadKDString("二开兼容确认", "FaFinOriginalDataUpgradeGuideEditPlugin_6", "fi-fa-formplugin",
                            new Object[0]);
                    break;
                default:
                    break;
            }
            stepMap.put("step", stepName);
            stepMap.put("operateuser", null);
            stepMap.put("operatetime", null);
            // Every default step starts unconfirmed, with no user or time.
            stepMap.put("status", Boolean.FALSE);
            stepMapList.add(stepMap);
        }
        //缓存日志行id
        this.recordOperationLog(stepMapList);
        return stepMapList;
    }
    //处理升级指引信息操作日志
    private void recordOperationLog(List<Map<String, Object>> stepMapList) {
        String logIdStr = this.getPageCache().get(KEY_LOGID);
        // A missing or empty cache value means no log row is known yet.
        Long logId = StringUtils.isEmpty(logIdStr)?null:Long.parseLong(logIdStr);
        //用于记录日志
        if (logId == null) {
            FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(null, null, null, null, null,
                    null, null, FaOperationOpTypeEnum.UPGRADEGUIDECONFIRM);
            // The insert returns the new row id, which is cached so that later saves update that
            // row.
            logId = FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.SUCCESS, JSONArray.toJSONString(stepMapList));
            this.getPageCache().put(KEY_LOGID,String.valueOf(logId));
            log.info("新增升级指引日志数据");
        } else {
            // The status is always SUCCESS; the step list JSON is what changes.
            FaOperationLogUtils.updateOperationLog(logId, FaOperationStatusEnum.SUCCESS, JSONArray.toJSONString(stepMapList));
            log.info("更新id为[{}]的升级指引日志数据", logId);
        }
    }

    //validate是否还有未成功升级的原始数据
    private boolean checkHasUnSuccess4Upgrade(boolean needTips) {
        //validate是否还有未成功升级的原始数据
        boolean successful = FaAssetBookDataUpgradeLogUtils.allOrgEnableCurPeriodSplit();
        if (!successful && needTips){
            this.getView().showTipNotification(ResManager.loadKDString("还存在未升级原始数据的财务卡片。",
                    "FaFinOriginalDataUpgradeGuideEditPlugin_5", "fi-fa-formplugin",
                            new Object[0]));
        }
        // The result is negated, so true means unupgraded data remains.
        return !successful;
    }
}
