// Stand-in for the platform's class: the view of a list of a bill's records.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    public String getBillFormId() {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return config.getString("entity") != null ? config.getString("entity") : getFormId();
    }
}
