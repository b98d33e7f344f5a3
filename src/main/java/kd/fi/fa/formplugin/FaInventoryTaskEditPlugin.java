/*
 * Drives an inventory task bill form. After data is bound it recomputes progress, shows or hides
 * the summary panel from the bill status, and may disable the inventorychecker field. After any
 * operation it re-checks the panel, and after submit it also invokes a refresh. Progress values
 * are written into the model and then the changed flag is cleared.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.utils.FaInventoryUtils;

public class FaInventoryTaskEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setProgress();
        initSumpanel();
        lockInventPerson();
    }

    /**
     * 盘点员只有盘点任务的盘点人和盘点方案的制单人才具有操作权限
     */
    private void lockInventPerson() {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        boolean isEnable = false;
        DynamicObject inventPerson = (DynamicObject) this.getModel().getValue("inventperson");
        if (inventPerson != null){
            DynamicObject scheme = (DynamicObject) this.getModel().getValue("inventschemeid");
            if (scheme != null){
                // Enabled only when both inventperson and inventschemeid are set and the current
                // user equals the person's id or the scheme's creator_id; a missing person or
                // scheme always locks the field.
                isEnable = currentUserId == inventPerson.getLong("id") || currentUserId == scheme.getLong("creator_id");
            }
        }
        // This only disables; nothing here re-enables the field once locked.
        if (!isEnable){
            this.getView().setEnable(false, "inventorychecker");
        }
    }


    private void setProgress(){
        Object taskId = getModel().getDataEntity().getPkValue();
        Set<Object> taskIds = new HashSet<>(1);
        taskIds.add(taskId);
        Map<Long, Map<String, Integer>> progressMap = FaInventoryUtils.updateProgressByIds(taskIds);
        // If the utility returns no entry for this task, both progress fields keep their bound
        // values.
        for (Map.Entry<Long, Map<String, Integer>> entry : progressMap.entrySet()){
            this.getModel().setValue("inventprogress", entry.getValue().get("inventRate"));
            this.getModel().setValue("auditprogress", entry.getValue().get("auditRate"));
        }
        // Clearing the flag stops the computed progress from counting as an unsaved user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        initSumpanel();
        // Only submit triggers the refresh; every other operation just re-toggles the panel.
        if ("submit".equals(args.getOperateKey())){
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * 状态为待提交A时不显示汇总面板，否则显示
     */
    private void initSumpanel() {
        Object billStatus = this.getModel().getValue("billstatus");

        // A null billstatus is not "A", so the panel is shown.
        if (!"A".equals(billStatus)){
            this.getView().setVisible(Boolean.TRUE, "sumpanel");
        }else {
            this.getView().setVisible(Boolean.FALSE, "sumpanel");
        }
    }
}
