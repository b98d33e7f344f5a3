// Stand-in host: the start. It does the host's part once: saves a scheme, a task and its
// inventory records, sets the current user, opens the inventory task form through the session
// manager (its plug-in runs), submits it and prints what the view shows.
package kd.bos.mvc;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Example {

    public static void main(String[] args) {
        DynamicObject user = save("bos_user", "number", "zhangsan", "name", "张三");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        DynamicObject scheme = save("fa_inventscheme_new", "number", "PD-001", "name", "年度盘点", "creator", user);
        DynamicObject task = save("fa_inventory_task", "number", "PDRW-001", "inventperson", user,
                "inventschemeid", scheme, "billstatus", "A");
        String[][] records = {{"A", "C"}, {"A", "A"}, {"B", "A"}, {"B", "A"}};
        for (String[] r : records) {
            save("fa_inventory_record", "inventorytask", task, "inventorystate", r[0], "billstate", r[1]);
        }

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fa_inventory_task");
        parameter.setPkId(task.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        FormView view = SessionManager.getCurrent().open(parameter);
        print("opened", view);

        view.invokeOperation("submit");
        print("after submit", view);
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static void print(String when, FormView view) {
        System.out.println(when + ": billstatus=" + view.getModel().getValue("billstatus")
                + " inventprogress=" + view.getModel().getValue("inventprogress")
                + " auditprogress=" + view.getModel().getValue("auditprogress")
                + " sumpanel visible=" + view.isVisible("sumpanel")
                + " inventorychecker enabled=" + view.isEnabled("inventorychecker"));
    }
}
