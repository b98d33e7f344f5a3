/*
 * Edit-form plugin for an inventory scheme bill. Each entry row names an asset unit, an optional
 * task split rule and a person in charge, and holds a split-detail sub-entry of tasks and a
 * split-field sub-entry. F7 listeners narrow the org and person pickers, while the load, bind and
 * save events renumber split-detail task ids and lock row fields once any task has a status other
 * than A or Z. Clicking the rule field serialises the row into InventoryTaskRule JSON for the
 * fa_inventory_taskrule dialog. closedCallBack hands the returned JSON to receiveTaskRuleSet,
 * which merges it back by task id. Row deletion, rule clearing and the assigntask operation are
 * each checked against task statuses first.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.constants.InventoryTaskRule;
import kd.fi.fa.constants.InventoryTaskRuleRow;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * @Description:盘点方案编辑页面插件
 */
public class FaInventSchemeEditPlugin extends AbstractBillPlugIn{
    /**
     * Property keys of the scheme entry, its split-detail sub-entry (task rows) and its
     * split-field sub-entry; PARAMKEY_ASSETUNIT is the custom parameter name under which the row's
     * asset unit id is passed to the rule dialog.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_ASSETUNIT = "assetunit";
    private static final String KEY_TASKRULE = "taskrule";
    private static final String KEY_TASKSTATUS = "taskstatus";
    private static final String PARAMKEY_ASSETUNIT = "assetunit";
    private static final String KEY_CHARGEPERSON = "chargeperson";
    private static final String KEY_SPLITDETAILENTITY = "splitdetailentity";
    private static final String KEY_SPLITFIELDVALUE = "splitfieldvalue";
    private static final String KEY_INVENTPERSON = "inventperson";
    private static final String KEY_ENTRYSTATUS = "entrystatus";
    private static final String KEY_TASKID = "taskid";
    private static final String KEY_SPLITFIELDENTITY = "splitfieldentity";
    private static final String KEY_SPLITFIELD = "splitfield";



    @Override
    public void registerListener(EventObject e) {
        // The rule field is clicked rather than edited directly; click routes it to the rule
        // dialog.
        this.addClickListeners(KEY_TASKRULE);
        BasedataEdit createOrgF7 = this.getControl("createOrg");
        // Users without permission on all orgs get the createOrg picker limited to the org ids
        // they hold permission for; users with full permission get it unfiltered.
        createOrgF7.addBeforeF7SelectListener((evt) -> {
            long userId = ContextUtil.getUserId();
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
            if (!userHasPermOrgs.hasAllOrgPerm()) {
                List<Long> orgIds = userHasPermOrgs.getHasPermOrgs();
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                param.setCustomParam("orgFuncId", "09");
                param.getListFilterParameter().getQFilters().add(new QFilter("id","in",orgIds));
            }
        });
        // 资产组织字段F7监听器
        BasedataEdit assetUnitF7 = this.getControl(KEY_ASSETUNIT);
        // Three filters stack on the asset unit picker: the leaf-org filter from
        // getAssetUnitF7Filter, whatever the permission utility adds, and the children of the
        // scheme's create org.
        assetUnitF7.addBeforeF7SelectListener(v -> {
            this.setF7Filter(v, this::getAssetUnitF7Filter);
            FaFormPermissionUtil.beforeAssetUnitSelectV2(getView().getPageId(), v, "fa_inventscheme_new");

            DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
            Set<Long> orgids = new HashSet<>(1);
            // If no create org is set, orgids stays empty when the child lookup runs.
            if(createorg != null){//新建态 创建方案使用找到创建组织
                orgids.add(createorg.getLong("id"));
            }
            //查找所有子节点
            Set<Long> childOrgId = FaFormPermissionUtil.getChildOrgId("09",orgids,true);
            ListShowParameter showParam = (ListShowParameter)v.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            showParam.setCustomParam("orgFuncId", "09");
            filterParam.getQFilters().add(new QFilter("id","in",childOrgId));
        });

        //经办人F7 剔除兼职人员
        UserEdit chargeperson = this.getControl(KEY_CHARGEPERSON);
        // The person-in-charge picker hides part-time records and allows picking only one person.
        chargeperson.addBeforeF7SelectListener((evt)->{
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().add(new QFilter("entryentity.ispartjob","=",false));//排除兼职人员
            showParam.setMultiSelect(false);
        });

        this.addItemClickListeners("tbmain");
        EntryGrid scopEntry = this.getControl("entryentity");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        
    }

    /**
     * A new scheme defaults both use org and org to the create org, so the same org drives all
     * three fields until the user changes them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object orgId = this.getModel().getValue("createorg");
        //主表使用组织和组织默认取创建组织
        this.getModel().setValue("useorg", orgId);
        this.getModel().setValue("org", orgId);
    }



    @Override
    public void afterBindData(EventObject e) {
        // The bound data is marked unchanged first, so opening the form alone does not count as an
        // edit; the copy handling below writes directly to the data objects.
        super.afterBindData(e);
        this.getModel().setDataChanged(false);

        // Only a form opened with the custom parameter iscopy set to Boolean.TRUE takes this
        // branch.
        if(Objects.equals(this.getView().getFormShowParameter().getCustomParam("iscopy"), Boolean.TRUE)){
            //如果是复制，重排拆分明细的任务ID
            fillTaskIdForSplitEntry();
            this.setEnableByStatus(this.getModel().getDataEntity());

            //复制时将状态为Z的拆分明细重置为A
            DynamicObjectCollection scopeEntry = (DynamicObjectCollection)this.getModel().getValue(KEY_ENTRYENTITY);
            // Every split detail with status Z is reset to A across all scheme rows, then the grid
            // is redrawn so the new statuses show.
            for(DynamicObject scope:scopeEntry){
                DynamicObjectCollection ruleEntry = scope.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                for(DynamicObject rule: ruleEntry){
                    if("Z".equals(rule.getString(KEY_ENTRYSTATUS))){
                        rule.set(KEY_ENTRYSTATUS,"A");
                    }
                }
            }
            this.getView().updateView(KEY_SPLITDETAILENTITY);

        }


    }

    @Override
    public void afterLoadData(EventObject e) {
        // Every load renumbers the task ids and re-applies the field locks. receiveTaskRuleSet
        // relies on the 1..n numbering to match rows that come back from the dialog.
        DynamicObject inventScheme = this.getModel().getDataEntity();
        fillTaskIdForSplitEntry();
        this.setEnableByStatus(inventScheme);
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        // The dialog is opened for whichever scheme row is current when the rule field is clicked.
        if (ctlSource.getKey().equalsIgnoreCase(KEY_TASKRULE)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
            showTaskRuleSet(rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // assigntask saves the scheme through the save operation before it runs. Rows with no
            // data are cleared first, so they are not saved.
            if ("assigntask".equals(operateKey)) {
                //下达前先保存一次盘点方案
                IDataModel model = this.getModel();
                model.clearNoDataRow();
                DynamicObject scheme = model.getDataEntity(true);

               OperationResult result = SaveServiceHelper.saveOperate("fa_inventscheme_new", new DynamicObject[]{scheme}, OperateOption.create());

              // If the save fails, assigntask is cancelled with the save's message and its result
              // is shown, so tasks are never assigned from unsaved data.
              if(!result.isSuccess()) {//如果失败则取消下达操作
                  args.setCancel(true);
                  args.setCancelMessage(result.getMessage());
                  getView().showOperationResult(result);
              }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String type = ((AbstractOperate) args.getSource()).getOperateKey();
        // After a save the field locks are recomputed from the saved entity. After either save or
        // assigntask the form is refreshed so the statuses shown come from the stored data.
        if (type.equalsIgnoreCase("save")) {
            IDataModel model = this.getModel();
            DynamicObject inventScheme = model.getDataEntity(true);
            this.setEnableByStatus(inventScheme);
        }
        if ("save".equals(type) || "assigntask".equals(type) ) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * Copies split-detail statuses from the given scheme onto the model's split details with the
     * same id. Ids missing from the given scheme keep their current status, for example a model
     * row with id 7 stays unchanged if 7 is not among the given rows.
     */
    void refreshTaskStatus(DynamicObject inventScheme) {
        //用传入盘点方案中的任务状态更新当前模型中对应拆分明细的状态
        Map<Long, String> curStatusMap = new HashMap<>();
        DynamicObjectCollection entries = inventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
        for (DynamicObject rowDy : entries) {
            DynamicObjectCollection taskDys = rowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            for (DynamicObject taskDy : taskDys) {
                String status = taskDy.getString(KEY_ENTRYSTATUS);
                curStatusMap.put(taskDy.getLong("id"), status);
            }
        }
        DynamicObject curInventScheme = this.getModel().getDataEntity(true);
        DynamicObjectCollection curEntries = curInventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
        for (DynamicObject curRowDy : curEntries) {
            DynamicObjectCollection taskDys = curRowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            for (DynamicObject taskDy : taskDys) {
                Long id = taskDy.getLong("id");
                if (curStatusMap.containsKey(id)) {
                    taskDy.set(KEY_ENTRYSTATUS, curStatusMap.get(id));
                }
            }
        }
    }

    /**
     * Returns true when every split detail in every row has status A or Z, including when there
     * are no rows or no details. It returns false as soon as any other status is found.
     */
    Boolean getTaskStatus(DynamicObject inventScheme) {
        Boolean result = true;
        DynamicObjectCollection entries = inventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
        if (entries !=null && entries.size() > 0) {
            for (DynamicObject rowDy : entries) {
                DynamicObjectCollection taskDys = rowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                for (DynamicObject taskDy : taskDys) {
                    String status = taskDy.getString(KEY_ENTRYSTATUS);
                    if (!("A".equalsIgnoreCase(status)
                            || "Z".equalsIgnoreCase(status))) {
                        result = false;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Locks row fields by task status; it only ever disables fields, so a field locked earlier
     * stays locked until the form reloads. rowIndex counts in step with the loop, so it equals the
     * grid row of rowDy.
     */
    void setEnableByStatus(DynamicObject inventScheme) {
        DynamicObjectCollection entries = inventScheme.getDynamicObjectCollection(KEY_ENTRYENTITY);
        if (entries !=null && entries.size() > 0) {
            int rowIndex = 0;

            for (DynamicObject rowDy : entries) {
                Boolean rowEnable = true;
                DynamicObjectCollection taskDys = rowDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                // One split detail with a status other than A or Z marks the whole row as not
                // editable.
                for (DynamicObject taskDy : taskDys) {
                    String status = taskDy.getString(KEY_ENTRYSTATUS);
                    if (!("A".equalsIgnoreCase(status)
                            || "Z".equalsIgnoreCase(status))) {
                        rowEnable = false;
                        break;
                    }
                }

                boolean isEmptyRule = StringUtils.isEmpty(rowDy.getString("taskrule"));
                if (isEmptyRule) {//分录字段“拆分规则”为空
                    if (!rowEnable) {//若任务状态中有任一个已下达，则不可编辑分录“资产组织”、“盘点截止时间”、“拆分规则”、“经办人”字段；
                        getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"assetunit"});
                        getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"finaccountdate"});
                        getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"taskrule"});
                        getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"chargeperson"});
                    }

                } else {//拆分规则不为空，经办人不可编辑
                    // A row with a rule always has its person in charge locked, because the rule
                    // dialog assigns people per task instead. Issued tasks additionally lock the
                    // asset unit and the cut-off date.
                    if (!rowEnable) {
                        getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"assetunit"});
                        getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"finaccountdate"});
                    }
                    getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"chargeperson"});
                }
                rowIndex++;
            }
        }
    }

    /**
     * Offers only org-structure records of tree type 09 that are business units and are not
     * already used on another scheme row. For example, with units 10 and 11 found and 10 already
     * on row 0, the filter is id in {11}.
     */
    private QFilter getAssetUnitF7Filter() {
        //取出已在盘点方案单据行录入的资产组织，从可选范围中剔除
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(KEY_ENTRYENTITY);
        Set<Long> assetunits = new HashSet<>();
        for(int i=0;i<rowCount;i++){
            DynamicObject assetunit = (DynamicObject) model.getValue(KEY_ASSETUNIT,i);
            if(assetunit != null){
                assetunits.add(assetunit.getLong("id"));
            }
        }
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "09");
        QFilter leafFilter = new QFilter("isbizunit", "=", true);
        QFilter[] filters = new QFilter[] {treeTypeFilter, leafFilter};
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org.id", filters);
        Set<Long> leafOrgs = new HashSet<>();

            for (DynamicObject s : orgs) {
                Long curId = s.getLong("org.id");
                if(assetunits.contains(curId)){
                    continue;
                }else{
                    leafOrgs.add(s.getLong("org.id"));
                }

            }

        return new QFilter("id", "in", leafOrgs);
    }

    /**
     * Adds the supplier's filter to the picker's list filters, keeping whatever filters are
     * already there.
     */
    private void setF7Filter(BeforeF7SelectEvent e, Supplier<QFilter> filterFn) {
        ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        filterParam.getQFilters().add(filterFn.get());
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only deletions of scheme rows are checked; deleting rows from other entries passes
        // through.
        if (KEY_ENTRYENTITY.equals(e.getEntryProp().getName())) {
            int[] rowIndexs = e.getRowIndexs();
            IDataModel model = this.getModel();
            DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
            //循环所有要删除的行，查询出所有已下达的盘点任务
            for (int i : rowIndexs) {
                DynamicObject entry = entries.get(i);
                DynamicObjectCollection taskDys = entry.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                List<Object> taskIds = new ArrayList<>(taskDys.size());
                for(DynamicObject taskDy:taskDys){
                    // Split details without an id are left out of the lookup.
                    if(taskDy.get("id") != null){
                        taskIds.add(taskDy.getLong("id"));
                    }
                }
                if(taskIds.isEmpty()){//当一条分录的拆分任务为空的时候，直接执行删除操作，无需判断状态
                    continue;
                }

                // Any stored task among this row's ids with a status other than A cancels the
                // whole deletion, including rows checked earlier that would have passed, and stops
                // checking the rest.
                QFilter qFilter = new QFilter("id", "in", taskIds);
                qFilter.and("status","!=","A");

                boolean exists = QueryServiceHelper.exists("fa_inventory_task", qFilter.toArray());
                if(exists){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("存在已下达的盘点任务，不允许删除。",
                            "FaInventSchemeEditPlugin_6", "fi-fa-formplugin",
                            new Object[0]));
                    return;
                }

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id matches the CloseCallBack that showTaskRuleSet registers, so only the rule
        // dialog's return is handled here.
        if (KEY_TASKRULE.equalsIgnoreCase(actionId)) {
            receiveTaskRuleSet(closedCallBackEvent);
        }
    }

    /**
     * Merges the dialog's rule into the current scheme row. It writes the rule name, clears the
     * person in charge, then reconciles the split details by task id: ones whose id is absent are
     * deleted, matching ones are updated, and unmatched rule rows are appended. Example: existing
     * task ids 1,2,3 and returned ids 1,3,null give a map of {1,3,0}. Row 2 is deleted, rows 1 and
     * 3 are updated and renumbered 1 and 2, and the null-id row is appended as 3.
     */
    private void receiveTaskRuleSet(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();

        // A null or blank return, such as a dialog closed without confirming, leaves the row
        // untouched.
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(str)) {
                return;
            }
            InventoryTaskRule inventoryTaskRule = SerializationUtils.fromJsonString(str, InventoryTaskRule.class);

            int rowIndex = model.getEntryCurrentRowIndex(KEY_ENTRYENTITY);
            model.setValue(KEY_TASKRULE, inventoryTaskRule.getRulename(), rowIndex);
            // 修改拆分规则后需要清空经办人字段
            model.setValue(KEY_CHARGEPERSON, null, rowIndex);
            // Keeps rowIndex as the current scheme row. The sub-entry create and delete calls
            // below pass no parent index and act on this row's split details.
            model.setEntryCurrentRowIndex(KEY_ENTRYENTITY,rowIndex);

            //按任务id分组的任务行 任务id -》任务行
            Map<Long, List<InventoryTaskRuleRow>> rowMap = new LinkedHashMap<>();
            for (InventoryTaskRuleRow rowEntry : inventoryTaskRule.getEntryRows()) {
                // A rule row without a task id is grouped under key 0, so several new rows share
                // one list in the map.
                long taskId = rowEntry.getTaskId() == null ? 0 : rowEntry.getTaskId();
                if (rowMap.containsKey(taskId)) {
                    rowMap.get(taskId).add(rowEntry);
                } else {
                    List<InventoryTaskRuleRow> rows = new ArrayList<>();
                    rows.add(rowEntry);
                    rowMap.put(taskId,rows);
                }
            }

            DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
            DynamicObject curDy = entries.get(rowIndex);

             //每次选择确定的时候，不清空原有的关联数据，对已存在的关联数据按照原有的关联行自动匹配关联，多的直接删除，新多增加
            DynamicObjectCollection taskRuleEntries = curDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            //保存已存在的taskid值
            Set<Long> existsIds = new HashSet<>();
            //遍历现有的拆分分录，将关联数据与所选的关联数据比较，存在按照原有的位置关联数据，不存在就移除拆分分录
            int rowcount = taskRuleEntries.size();
            for(int i=0;i<rowcount;i++){
                long rowId = taskRuleEntries.get(i).getLong("taskid");
                if(rowMap.containsKey(rowId)){
                    existsIds.add(rowId);
                }else {
                    // Deleting shifts later rows up, so i and rowcount are stepped back to look at
                    // the row that moved into slot i.
                    model.deleteEntryRow(KEY_SPLITDETAILENTITY, i);
                    i--;
                    rowcount--;
                }
            }
            //更新已存在的拆分分录
            taskRuleEntries = curDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            rowcount = taskRuleEntries.size();
            int seq = 1;//任务ID暂时采用索引顺序赋值
            for(int i= 0; i< rowcount;i++){
                long rowId = taskRuleEntries.get(i).getLong("taskid");
                List<InventoryTaskRuleRow> rows = rowMap.get(rowId);
                // Rows left after the deletion pass all have a task id that is a key in rowMap, so
                // the lookup finds a list. When several rule rows share that id, only the first is
                // used.
                InventoryTaskRuleRow rowEntry = rows.get(0);//获取第一个值来处理行数据即可
                String fieldValueStr = SerializationUtils.toJsonString(rowEntry.getSplitFieldMap());
                model.setValue(KEY_SPLITFIELDVALUE, fieldValueStr, i, rowIndex);
                model.setValue(KEY_INVENTPERSON, rowEntry.getInventperson(), i, rowIndex);
                model.setValue(KEY_ENTRYSTATUS, rowEntry.getTaskStatus(), i, rowIndex);
                // seq restarts at 1 and continues into the appended rows, so the split details are
                // numbered 1..n in their final order.
                model.setValue(KEY_TASKID, seq++, i, rowIndex);
            }

            //处理不存在的关联数据
            for (InventoryTaskRuleRow rowEntry : inventoryTaskRule.getEntryRows()) {
                // getTaskId is compared as returned. A null id is never in existsIds, so every
                // rule row without an id becomes a new split detail.
                if (!existsIds.contains(rowEntry.getTaskId())) {
                    int newDetailRowIndex = model.createNewEntryRow(KEY_SPLITDETAILENTITY);
                    String fieldValueStr = SerializationUtils.toJsonString(rowEntry.getSplitFieldMap());
                    model.setValue(KEY_SPLITFIELDVALUE, fieldValueStr, newDetailRowIndex, rowIndex);
                    model.setValue(KEY_INVENTPERSON, rowEntry.getInventperson(), newDetailRowIndex, rowIndex);
                    model.setValue(KEY_ENTRYSTATUS, rowEntry.getTaskStatus(), newDetailRowIndex, rowIndex);
                    model.setValue(KEY_TASKID, seq++, newDetailRowIndex, rowIndex);
                }
            }
            //处理拆分字段
            //删除原有数据
            model.deleteEntryData(KEY_SPLITFIELDENTITY);
            //设置拆分字段信息
            if (!StringUtils.isBlank(inventoryTaskRule.getSplitfields())) {
                String[] fieldArr = inventoryTaskRule.getSplitfields().trim().split(",");
                for (String field : fieldArr) {
                    if (!StringUtils.isBlank(field)) {
                        int newFieldRowIndex = model.createNewEntryRow(KEY_SPLITFIELDENTITY);
                        model.setValue(KEY_SPLITFIELD, field, newFieldRowIndex, rowIndex);
                    }
                }
            }

        }
    }

    /**
     * Builds the modal rule dialog's parameters: the row's task status, the row serialised as JSON
     * under entryjson, and the asset unit id. It registers the callback keyed by the rule field so
     * closedCallBack can route the result.
     */
    void showTaskRuleSet(int rowIndex) {

        IDataModel model = this.getModel();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fa_inventory_taskrule");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String taskStatus = model.getValue(KEY_TASKSTATUS, rowIndex).toString();
        showParameter.setCustomParam(KEY_TASKSTATUS, taskStatus);
        InventoryTaskRule taskRuleObj = getTaskRuleObj(rowIndex);
        String taskRuleJsonStr = SerializationUtils.toJsonString(taskRuleObj);
        showParameter.setCustomParam("entryjson", taskRuleJsonStr);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_TASKRULE);
        showParameter.setCloseCallBack(closeCallBack);

        DynamicObject entryentity = this.getModel().getEntryEntity(KEY_ENTRYENTITY).get(rowIndex);
        DynamicObject assetunit = entryentity.getDynamicObject(KEY_ASSETUNIT);
        // The asset unit is checked only after the parameters are built. Without one, a tip is
        // shown and the dialog is not opened.
        if(assetunit == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择资产组织。", "FaInventSchemeEditPlugin_7",
                    "fi-fa-formplugin", new Object[0]));
            return;
        }
        String assetunitid = assetunit.getString("id");
        showParameter.setCustomParam(PARAMKEY_ASSETUNIT, assetunitid);

        this.getView().showForm(showParameter);
    }

    /**
     * 获取当前行下的所有任务规则
     */
    InventoryTaskRule getTaskRuleObj(int rowIndex) {
        IDataModel model = this.getModel();
        // Makes rowIndex the current scheme row before anything is read.
        model.setEntryCurrentRowIndex(KEY_ENTRYENTITY, rowIndex);
        InventoryTaskRule taskRule = new InventoryTaskRule();

        Object ruleName = model.getValue(KEY_TASKRULE, rowIndex);
        taskRule.setRulename(ruleName == null ? "" : ruleName.toString());
        // Split fields and task rows are collected only when the row has a rule name. Otherwise
        // the dialog gets an empty field list and no rows.
        if (!StringUtils.isEmpty(taskRule.getRulename())) {
            String splitFieldStr = getSplitFieldStr(rowIndex);
            taskRule.setSplitfields(splitFieldStr);
            List<InventoryTaskRuleRow> rowList = getTaskRuleEntries(rowIndex);
            taskRule.setEntryRows(rowList);
        }else{
            taskRule.setSplitfields("");
            taskRule.setEntryRows(new ArrayList<>());
        }

        return taskRule;
    }

    /**
     * 获取当前行下拆分规则明细的分录数据
     */
    List<InventoryTaskRuleRow> getTaskRuleEntries(int rowIndex) {
        IDataModel model = this.getModel();
        List<InventoryTaskRuleRow> rowList = new ArrayList<>();
        DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
        // Each split detail's primary key is looked up in fa_inventory_task, and any stored status
        // found replaces the row's entry status before the row is copied, so the dialog sees the
        // latest status. Details with no stored task keep their own status.
        if(!entries.isEmpty()) {
            DynamicObject curDy = entries.get(rowIndex);
            model.setEntryCurrentRowIndex(KEY_ENTRYENTITY, rowIndex);
            DynamicObjectCollection taskRuleEntries = curDy.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            List<Object> taskIds = new ArrayList<>(taskRuleEntries.size());
            for (DynamicObject taskRule : taskRuleEntries) {
                taskIds.add(taskRule.getPkValue());
            }
            QFilter qFilter = new QFilter("id", "in", taskIds);
            DynamicObjectCollection taskCollection = QueryServiceHelper.query("fa_inventory_task", "id,status",qFilter.toArray());
            Map<Object, String> id2StatusMap = new HashMap<>(taskCollection.size());
            for (DynamicObject task : taskCollection) {
               id2StatusMap.put(task.getLong("id"),task.getString("status"));
            }

            for (DynamicObject dy : taskRuleEntries) {
                String latestStatus = id2StatusMap.get(dy.getPkValue());
                if (latestStatus != null) {
                    dy.set(KEY_ENTRYSTATUS, latestStatus);
                }
                InventoryTaskRuleRow row = new InventoryTaskRuleRow();
                row.setSplitFieldMap(new LinkedHashMap<>());
                String jsonStr = dy.getString(KEY_SPLITFIELDVALUE);
                // A blank split-field value yields an empty ordered map instead of a parse.
                if (!StringUtils.isBlank(jsonStr)) {
                    LinkedHashMap<String, String> fieldMap = (LinkedHashMap<String, String>) SerializationUtils.fromJsonString(jsonStr, LinkedHashMap.class);
                    row.setSplitFieldMap(fieldMap);
                }
                if (dy.getDynamicObject(KEY_INVENTPERSON) != null) {
                    row.setInventperson(dy.getDynamicObject(KEY_INVENTPERSON).getLong("id"));
                }
                row.setTaskStatus(dy.getString(KEY_ENTRYSTATUS));
                // The task id passed to the dialog is the 1..n sequence number, not the primary
                // key; receiveTaskRuleSet matches on that same number.
                row.setTaskId(dy.getLong("taskid"));
                rowList.add(row);
            }
            // Writing the refreshed statuses changed the model, so the form is marked unchanged
            // again.
            getModel().setDataChanged(false);
        }
        return rowList;
    }

    /**
     * 按拆分明细的顺序为其赋予从1开始的任务ID，保证后续关联拆分
     */
    private void fillTaskIdForSplitEntry() {
        // Numbering restarts for each scheme row. A row with three split details gets task ids 1,
        // 2, 3 in entry order.
        DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        for (int i = 0, size = entries.size(); i < size; i++) {
            DynamicObject curEntry = entries.get(i);
            DynamicObjectCollection splitEntry = curEntry.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
            for (int j = 0, sizeOfSplitEntry = splitEntry.size(); j < sizeOfSplitEntry; j++) {
                DynamicObject curSplitEntry = splitEntry.get(j);
                curSplitEntry.set(KEY_TASKID, j + 1);
            }
        }
    }

    /**
     * 获取拆分任务规则拆分字段分录对应的字段列表
     */
    String getSplitFieldStr(int rowIndex) {
        String result = "";
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
        // Joins the non-blank split-field values of the row with commas, for example "a", "" and
        // "b" give "a,b". It returns "" when the scheme has no rows; receiveTaskRuleSet splits the
        // string back on commas.
        if(entries.size() >0) {
            DynamicObject curDy = entries.get(rowIndex);
            model.setEntryCurrentRowIndex(KEY_ENTRYENTITY, rowIndex);
            DynamicObjectCollection splitFieldEntries = curDy.getDynamicObjectCollection(KEY_SPLITFIELDENTITY);
            List<String> fieldList = new ArrayList<>();
            for(DynamicObject dy: splitFieldEntries){
                String str = dy.getString(KEY_SPLITFIELD);
                if(!StringUtils.isBlank(str)){
                    fieldList.add(str);
                }
            }
            result = String.join(",", fieldList);
        }
        return result;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(KEY_TASKRULE.equals(key)){
            // Only the first change in the change set is looked at.
            ChangeData changeData = e.getChangeSet()[0];
            // 由有拆分规则被删除变成拆分规则为空的情况
            if(changeData.getOldValue() != null && "".equals(changeData.getNewValue())){
                DynamicObject taskEntry = changeData.getDataEntity();
                DynamicObjectCollection subEntries = taskEntry.getDynamicObjectCollection(KEY_SPLITDETAILENTITY);
                // 判断任务拆分规则下所有的拆分任务状态，判断是否有不可删除的
                for(DynamicObject subEntry : subEntries){
                    if(!"A".equals(subEntry.getString(KEY_ENTRYSTATUS)) && !"Z".equals(subEntry.getString(KEY_ENTRYSTATUS))){
                        IDataModel model = this.getModel();
                        getPageCache().put("ignorePropertyChanged","1");// 用来标识是否当下需要再次执行下列逻辑
                        model.setValue(KEY_TASKRULE, changeData.getOldValue(), changeData.getRowIndex());
                        getPageCache().remove("ignorePropertyChanged");
                        this.getView().showTipNotification(ResManager.loadKDString("任务拆分规则中存在已下达任务，不能删除。", "FaInventSchemeEditPlugin_8",
                                "fi-fa-formplugin", new Object[0]));
                        return;
                    }
                }
                // An allowed clear drops both sub-entries of the row and unlocks the person in
                // charge again.
                taskEntry.set(KEY_SPLITDETAILENTITY,null);
                taskEntry.set(KEY_SPLITFIELDENTITY,null);
                this.getView().setEnable(Boolean.TRUE, changeData.getRowIndex(),new String[]{KEY_CHARGEPERSON});
            }
            // 由原来拆分规则为空变为有拆分规则的情况
            if(changeData.getOldValue() == null && StringUtils.isNotEmpty((String)changeData.getNewValue())){
                // 如果当前插件拆分规则有修改，这次就会忽略从而不做操作
                String ignoreFlag = this.getPageCache().get("ignorePropertyChanged");
                // With the flag set, the empty-to-rule change handler is skipped twice: the first
                // run sees 1 and moves it to 2, and the second sees 2 and removes it. Both runs
                // return before the sub-entries are wiped.
                if (ignoreFlag != null) {
                    if ("1".equals(ignoreFlag)) {
                        this.getPageCache().put("ignorePropertyChanged", "2");
                        return;
                    }
                    if ("2".equals(ignoreFlag)) {
                        this.getPageCache().remove("ignorePropertyChanged");
                        return;
                    }
                }
                // Setting a rule on a row that had none drops any split details and split fields,
                // clears the person in charge and locks that field.
                DynamicObject taskEntry = changeData.getDataEntity();
                taskEntry.set(KEY_SPLITDETAILENTITY,null);
                taskEntry.set(KEY_SPLITFIELDENTITY,null);
                this.getModel().setValue(KEY_CHARGEPERSON,null,changeData.getRowIndex());
                this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(),new String[]{KEY_CHARGEPERSON});
            }
        }else if(KEY_CHARGEPERSON.equals(key)){// 当有拆分规则时清空经办人
            // While the row has a rule, any person picked in charge is cleared again right away.
            int rowindex = e.getChangeSet()[0].getRowIndex();
            IDataModel model = this.getModel();
            Object taskruleObj = model.getValue(KEY_TASKRULE, rowindex);
            if(null != taskruleObj && StringUtils.isNotEmpty(taskruleObj.toString())){
                model.setValue(KEY_CHARGEPERSON,null,rowindex);
            }
        }
    }
}
