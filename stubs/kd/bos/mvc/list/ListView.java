// Stand-in for the platform's class: the view of a list of a bill's records. On open (and on
// refresh) it fires setFilter, loads the records that pass the filters, and fires packageData
// for each cell of the columns its metadata names ("columns").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IBasedataField;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.StoreQuery;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();

    public String getBillFormId() {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return config.getString("entity") != null ? config.getString("entity") : getFormId();
    }

    @Override
    public void open() {
        if (!startOpen()) {
            return;
        }
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        fire(p -> p.beforeBindData(new EventObject(getBillList())));
        fire(p -> p.afterBindData(new EventObject(this)));
        initFilterContainer();
        refreshList();
    }

    /** Every list has its grid ("billlistap") and its filter panel among its controls. */
    @Override
    public void init(FormShowParameter parameter, JSONObject config, FormView parent, AbstractFormDataModel model) {
        super.init(parameter, config, parent, model);
        if (config.getJSONObject("controls") == null) {
            config.put("controls", new JSONObject());
        }
        config.getJSONObject("controls").putIfAbsent("billlistap", "BillList");
        config.getJSONObject("controls").putIfAbsent("filtercontainerap", "FilterContainer");
    }

    /** The grid of the list is one control, under any case of its key. */
    @Override
    public <T extends Control> T getControl(String key) {
        return super.getControl("billlistap".equalsIgnoreCase(key) ? "billlistap" : key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    /**
     * The filter panel is set up: one common column per field the metadata names ("filters"),
     * then filterContainerInit; the columns' defaults become the chosen values.
     */
    protected void initFilterContainer() {
        filterColumns.clear();
        if (config.containsKey("filters")) {
            // the filter panel keeps the linked query's bills (an empty list for an ordinary open)
            List<Map<String, Object>> linked = new ArrayList<>();
            for (Object pk : linkQueryPkIds()) {
                linked.add(Map.of("pkId", pk));
            }
            getPageCache().put("filtercontainerap_linkQueryPkIdCollection", JSON.toJSONString(linked));
        }
        for (String field : configNames("filters")) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFieldName(field);
            filterColumns.add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this,
                new FilterContainerInitEvent(getControl("filtercontainerap"), filterColumns));
        fireList(p -> p.filterContainerInit(args));
        filterValues.clear();
        for (FilterColumn c : filterColumns) {
            if (c instanceof CommonFilterColumn) {
                CommonFilterColumn column = (CommonFilterColumn) c;
                List<Object> chosen = new ArrayList<>(column.getDefaultValues());
                if (chosen.isEmpty() && column.getDefaultValue() != null && !column.getDefaultValue().isEmpty()) {
                    chosen.add(column.getDefaultValue());
                }
                if (!chosen.isEmpty()) {
                    filterValues.put(column.getFieldName(), chosen);
                }
            }
        }
    }

    private List<Object> linkQueryPkIds() {
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getLinkQueryPkIds() : new ArrayList<>();
    }

    /** A click on an item of the list's toolbar reaches every plug-in of the list. */
    @Override
    public void itemClick(String toolbarKey, String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(getControl(toolbarKey), itemKey, itemKey);
        request(() -> fire(p -> p.itemClick(evt)));
    }

    /** The columns of the filter panel, as the plug-ins left them. */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The user chooses values in the filter panel and searches: filterContainerSearchClick, then a reload. */
    public void search(Map<String, List<Object>> chosen) {
        filterValues.clear();
        filterValues.putAll(chosen);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(getControl("filtercontainerap"));
        args.getFilterValues().putAll(chosen);
        if (request(() -> fireList(p -> p.filterContainerSearchClick(args)))) {
            refreshList();
        }
    }

    /** The chosen filter values as conditions; a basedata column's options are ids (".name" reads ".id"). */
    private List<QFilter> filterPanelConditions() {
        List<QFilter> conditions = new ArrayList<>();
        filterValues.forEach((field, values) -> {
            if (values != null && !values.isEmpty()) {
                String path = field.contains(".") ? field.substring(0, field.lastIndexOf('.')) + ".id" : field;
                conditions.add(new QFilter(path, "in", values));
            }
        });
        return conditions;
    }

    /** The user selects rows of the list by primary key. */
    public void select(Object... pks) {
        getBillList().putSelectedRows(selectedRows(pks));
    }

    /** The user sorts the list by a column ("org.name desc"). */
    public void sort(String sortInfo) {
        getBillList().getEntryState().setSortInfo(sortInfo);
        refreshList();
    }

    /**
     * The user clicks a hyperlink cell: the row gets the focus, billListHyperLinkClick may take
     * it over (cancel); otherwise the row's bill opens as a double click would.
     */
    public void hyperLinkClick(String fieldName, int row) {
        BillList list = getBillList();
        list.setFocusRowPkId(rows.get(row).getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, new HyperLinkClickEvent(list, fieldName, row));
        if (request(() -> fireList(p -> p.billListHyperLinkClick(args))) && !args.isCancel()) {
            showBill(row);
        }
    }

    /** The user opens a row's bill (double click): beforeShowBill may change or cancel it. */
    public void showBill(int row) {
        BillList list = getBillList();
        list.setFocusRowPkId(rows.get(row).getPkValue());
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(rows.get(row).getPkValue());
        p.setStatus(OperationStatus.VIEW);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(list, p);
        if (request(() -> fireList(pl -> pl.beforeShowBill(evt))) && !evt.isCancel()) {
            showForm(p);
        }
    }

    /** A list operation runs on the selected rows. */
    @Override
    protected FormOperate createOperate(String operateKey, OperateOption option) {
        FormOperate op = super.createOperate(operateKey, option);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.addAll(getBillList().getSelectedRows());
        op.setListSelectedData(selected);
        return op;
    }

    /** Fires setFilter, loads the records that pass, and fires packageData per shown cell. */
    public void refreshList() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        filters.addAll(filterPanelConditions());
        if (!linkQueryPkIds().isEmpty()) {
            filters.add(new QFilter("id", "in", linkQueryPkIds()));
        }
        BillList grid = getBillList();
        SetFilterEvent setFilter = new SetFilterEvent(grid, filters, null);
        fireList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getCustomQFilters());
        rows.clear();
        rows.addAll(StoreQuery.records(getBillFormId(), filters.toArray(new QFilter[0])));
        String orderBy = setFilter.getOrderBy();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            orderBy = grid.getEntryState().getSortInfo();
        }
        StoreQuery.sortRecords(rows, orderBy);
        cells.clear();
        List<String> columns = configNames("columns");
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(this);
        fireList(p -> p.beforePackageData(beforePackage));
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String col : columns) {
                PackageDataEvent e = new PackageDataEvent(this, col, row, row.get(col));
                fireList(p -> p.packageData(e));
                shown.put(col, e.getFormatValue());
            }
            cells.add(shown);
        }
    }

    /** Fires an event to the list plug-ins of the list (form lists and phone lists alike). */
    public void fireList(Consumer<IListPlugin> event) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    /**
     * The user opens the picker of a filter field in the filter panel (e.g. "org.id"): the list
     * plug-ins may narrow it. Returns the picker's parameter, on the field's basedata entity.
     */
    public ListShowParameter filterF7(String fieldName) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(evt));
        // the picker lists the basedata the path reads through last ("lease.assetunit.name": the asset unit's)
        String[] parts = fieldName.split("\\.");
        String entity = getBillFormId();
        for (int i = 0; i < Math.max(1, parts.length - 1) && entity != null; i++) {
            Object prop = EntityMetadataCache.getDataEntityType(entity).findProperty(parts[i]);
            entity = prop instanceof IBasedataField ? ((IBasedataField) prop).getBaseEntityId() : null;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(entity);
        lsp.getListFilterParameter().getQFilters().addAll(evt.getQfilters());
        getShownForms().add(lsp);
        return lsp;
    }

    /** The records the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The shown value of each cell of the metadata's columns, by row. */
    public List<Map<String, Object>> getCells() {
        return cells;
    }

    /**
     * refresh reloads the list; any other operation runs on the selected rows (they are its
     * successes) and, as the platform's list does after an operation, leaves no row selected.
     */
    @Override
    protected void runOperation(String key, OperationResult result) {
        if ("refresh".equals(key)) {
            refreshList();
            return;
        }
        BillList grid = getBillList();
        for (ListSelectedRow r : grid.getSelectedRows()) {
            result.getSuccessPkIds().add(DataStore.normalize(r.getPrimaryKeyValue()));
        }
        grid.clearSelection();
    }
}
