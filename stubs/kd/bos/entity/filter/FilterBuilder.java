// Stand-in for the platform's class: compiles a filter condition against an entity type into a
// QFilter. Rows on fields the type does not have are left out.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final EntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(EntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean buildFullFilter) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            String root = field == null ? null : field.split("\\.")[0];
            if (root == null || (entityType.findProperty(root) == null && !"id".equals(root))) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            String cp = row.getCompareType() == null ? "=" : row.getCompareType();
            Object value = cp.contains("in") ? values : (values.isEmpty() ? null : values.get(0));
            QFilter f = new QFilter(field, cp, value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
