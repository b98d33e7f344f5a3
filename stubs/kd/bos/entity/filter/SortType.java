// Stand-in for the platform's class: the sort direction of a list column.
package kd.bos.entity.filter;

public enum SortType {
    NotSort, ASC, DESC
}
