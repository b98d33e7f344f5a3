// Stand-in for the platform's class: the query of a report (its filter).
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {
    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
