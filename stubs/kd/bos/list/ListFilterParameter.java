// Stand-in for the platform's class: the filters and order of a list.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters.addAll(qFilters);
        this.orderBy = orderBy;
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        setFilter(filter);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
