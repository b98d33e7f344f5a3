// Stand-in for the platform's class: opens the bills a push conversion produced.
package kd.bos.form.operate.botp;

import java.util.ArrayList;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Push {

    /** Opens the first target bill in edit mode in a new tab. */
    public static void showTargetBill(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean inCurrentForm) {
        if (result.getTargetBillIds().isEmpty()) {
            return;
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(result.getTargetBillFormId());
        p.setPkId(result.getTargetBillIds().get(0));
        p.setStatus(OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }

    /** Opens the list of the target entity limited to the target bills, in a new tab. */
    public static void showMultiTargetBills(IFormView view, PushArgs pushArgs, ConvertOperationResult result, boolean inCurrentForm) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(pushArgs.getTargetEntityNumber());
        p.getListFilterParameter().getQFilters().add(new QFilter("id", "in", new ArrayList<>(result.getTargetBillIds())));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }
}
