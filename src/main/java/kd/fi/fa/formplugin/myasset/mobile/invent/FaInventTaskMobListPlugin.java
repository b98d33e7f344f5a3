/*
 * Backs the mobile list of inventory tasks. Before rows are packaged it takes a map from task id
 * to counts out of the opening form's custom parameters, and it uses that map to render the
 * progress column as "inventcnt/cnt". Tapping a row does not open the task bill; it opens the
 * floating record list for that task and passes along the task id and progress. When that form
 * closes with "refreshInventory", the signal is passed to the parent and this list closes.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * 移动端-盘点任务--列表插件
 *
 */
public class FaInventTaskMobListPlugin extends AbstractMobListPlugin {

    /**
     * Keyed by task id, and each value holds "inventcnt" and "cnt". It stays null when the custom
     * parameter is missing or is not a Map, and the progress column then keeps its default value.
     */
    private Map<Long, Map<String, Integer>> inventoryCntMap = null;

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Read once per packaging pass, so that packageData, which runs for each cell, only reads
        // the field.
        Object inventoryCntMapParam = getView().getFormShowParameter().getCustomParam("inventoryCntMap");
        if (inventoryCntMapParam instanceof Map) {
            inventoryCntMap = (Map<Long, Map<String, Integer>>) inventoryCntMapParam;
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        String colKey = e.getColKey();
        if ("entrytext10".equals(colKey)) {
            Long taskId = e.getRowData().getLong("id");
            if (inventoryCntMap != null) {
                // For example, inventcnt 3 and cnt 10 give "3/10".
                String progressStr = inventoryCntMap.get(taskId).get("inventcnt") + "/" + inventoryCntMap.get(taskId).get("cnt");
                e.setFormatValue(progressStr);
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The default bill form is cancelled and the record list is opened in its place.
        e.setCancel(true);
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setFormId("fa_inventrecord_moblist");
        // A key that is not a Long ends the method before showForm, so nothing opens.
        if (!(e.getParameter().getPkId() instanceof Long)) {
            return;
        }
        Long taskId = (Long) e.getParameter().getPkId();
        parameter.setCustomParam("taskid", taskId);
        // The parameter is read again here and the field is refreshed, so this path does not
        // depend on an earlier packaging pass.
        Object inventoryCntMapParam = getView().getFormShowParameter().getCustomParam("inventoryCntMap");
        if (inventoryCntMapParam instanceof Map) {
            inventoryCntMap = (Map<Long, Map<String, Integer>>) inventoryCntMapParam;
            String progressStr = inventoryCntMap.get(taskId).get("inventcnt") + "/" + inventoryCntMap.get(taskId).get("cnt");
            parameter.setCustomParam("progressvalue", progressStr);
        }
        // The action id "showInventory" is the one matched in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "showInventory"));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Passing the result up lets the tab container refresh its lists; this list then closes
        // itself.
        if ("showInventory".equals(evt.getActionId()) && Objects.equals("refreshInventory", evt.getReturnData())) {
            getView().returnDataToParent("refreshInventory");
            getView().close();
        }
    }
}
