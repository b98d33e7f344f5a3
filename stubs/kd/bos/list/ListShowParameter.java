// Stand-in for the platform's class: opens a list (or a list picker) of a bill's records.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.SelectedDisplayField;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private boolean mustInput;
    private SelectedDisplayField selectedDisplayField;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public SelectedDisplayField getSelectedDisplayField() {
        return selectedDisplayField;
    }

    public void setSelectedDisplayField(SelectedDisplayField selectedDisplayField) {
        this.selectedDisplayField = selectedDisplayField;
    }

    private final List<Object> linkQueryPkIds = new ArrayList<>();

    /** Narrows the list to the given records (a link query). */
    public void addLinkQueryPkId(Object pk) {
        linkQueryPkIds.add(pk);
    }

    public List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    private boolean resizable;
    private boolean showFilter = true;
    private boolean showTitle = true;
    private boolean showQuickFilter = true;

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
