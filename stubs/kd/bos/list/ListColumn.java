// Stand-in for the platform's class: a column of a list with its sort direction.
package kd.bos.list;

import kd.bos.entity.filter.SortType;

public class ListColumn {
    private final String fieldName;
    private final SortType sortType;

    public ListColumn(String fieldName, SortType sortType) {
        this.fieldName = fieldName;
        this.sortType = sortType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }
}
