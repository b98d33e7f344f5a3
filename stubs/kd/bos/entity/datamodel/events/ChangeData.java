// Stand-in for the platform's class: one changed value, with its row and data entity.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final int parentRowIndex;
    private final Object newValue;
    private final Object oldValue;
    private final DynamicObject dataEntity;

    public ChangeData(int rowIndex, int parentRowIndex, Object newValue, Object oldValue, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.newValue = newValue;
        this.oldValue = oldValue;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
