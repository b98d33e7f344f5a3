// Stand-in for the platform's class: the view of a list of a bill's records. On open (and on
// refresh) it fires setFilter, loads the records that pass the filters, and fires packageData
// for each cell of the columns its metadata names ("columns").
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StoreQuery;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();

    public String getBillFormId() {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            return ((ListShowParameter) parameter).getBillFormId();
        }
        return config.getString("entity") != null ? config.getString("entity") : getFormId();
    }

    @Override
    public void open() {
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            return;
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        refreshList();
    }

    /** Fires setFilter, loads the records that pass, and fires packageData per shown cell. */
    public void refreshList() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, filters, null);
        fireList(p -> p.setFilter(setFilter));
        filters.addAll(setFilter.getCustomQFilters());
        rows.clear();
        rows.addAll(StoreQuery.records(getBillFormId(), filters.toArray(new QFilter[0])));
        cells.clear();
        List<String> columns = config.getJSONArray("columns") == null ? new ArrayList<>()
                : config.getJSONArray("columns").toJavaList(String.class);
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

    /** Fires an event to the list plug-ins of the list. */
    public void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The records the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The shown value of each cell of the metadata's columns, by row. */
    public List<Map<String, Object>> getCells() {
        return cells;
    }

    @Override
    protected void runOperation(String key, OperationResult result) {
        if ("refresh".equals(key)) {
            refreshList();
        }
    }
}
