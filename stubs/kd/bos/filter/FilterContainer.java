// Stand-in for the platform's class: a list's filter panel, bound to the list's entity.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.list.IListView;

public class FilterContainer extends Control {

    public String getEntityId() {
        return getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : getView().getEntityId();
    }
}
