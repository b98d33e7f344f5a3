// Stand-in for the platform's class: the value condition of a flex (accounting dimension) type.
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition implements Serializable {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
