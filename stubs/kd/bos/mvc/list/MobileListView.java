// Stand-in for the platform's class: the view of a list on the phone, with the phone user's
// picker selection and search.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IMobileView;

public class MobileListView extends ListView implements IMobileView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /**
     * The user ticks these records of a picker and confirms: the selection goes back to the
     * opener as the picker closes (beforeClosed may keep it open).
     */
    public void pick(Object... pks) {
        selectedRows = selectedRows(pks);
        returnDataToParent(selectedRows);
        close();
    }

    /** The user types into the list's search box: its text changes and the list loads again. */
    @Override
    public void searchText(String key, String text) {
        super.searchText(key, text);
        refreshList();
    }
}
