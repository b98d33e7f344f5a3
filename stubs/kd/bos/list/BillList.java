// Stand-in for the platform's class: the grid of a list's records. In a list view it is the list
// itself (selection, focus row, sort state, refresh); embedded in a bill form it shows the records
// of the entity that the form's metadata names for it ("lists": {key: entity}) through its filter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.SortType;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private String orderBy;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final EntryState entryState = new EntryState();

    public String getBillFormId() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).getBillFormId();
        }
        JSONObject lists = ((FormView) getView()).getConfig().getJSONObject("lists");
        return lists == null ? null : lists.getString(getKey());
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** Replaces the list's filter by this one. */
    public void setFilter(QFilter filter) {
        filterParameter = new ListFilterParameter(filter, filterParameter.getOrderBy());
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The columns of the list with the sort direction the metadata gives them ("sort": {field: ASC}). */
    public List<ListColumn> getListFields() {
        FormView view = (FormView) getView();
        List<ListColumn> fields = new ArrayList<>();
        JSONObject sort = view.getConfig().getJSONObject("sort");
        for (String col : view.configNames("columns")) {
            String dir = sort == null ? null : sort.getString(col);
            fields.add(new ListColumn(col, dir == null ? SortType.NotSort : SortType.valueOf(dir.toUpperCase())));
        }
        return fields;
    }

    /** On the phone: one card per shown record, each laid out as the metadata's "items" give for this list. */
    public List<Control> getItems() {
        List<Control> cards = new ArrayList<>();
        List<DynamicObject> shown = getShownRecords();
        for (int i = 0; i < shown.size(); i++) {
            ListCardView card = new ListCardView(getKey());
            card.setKey(getKey() + "#" + i);
            card.setView(getView());
            cards.add(card);
        }
        return cards;
    }

    /** Reloads: the list view runs its filters again; an embedded list has nothing to reload. */
    public void refresh() {
        if (getView() instanceof ListView) {
            ((ListView) getView()).refreshList();
        }
    }

    /** The records the grid shows now: through its filter, in its order. */
    public List<DynamicObject> getShownRecords() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).getRows();
        }
        List<DynamicObject> rows = new ArrayList<>();
        if (getBillFormId() != null) {
            for (DynamicObject obj : BusinessDataServiceHelper.load(getBillFormId(), null,
                    filterParameter.getQFilters().toArray(new QFilter[0]), orderBy)) {
                rows.add(obj);
            }
        }
        return rows;
    }
}
