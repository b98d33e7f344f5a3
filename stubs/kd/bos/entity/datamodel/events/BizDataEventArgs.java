// Stand-in for the platform's class: lets a plug-in supply the new data entity.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    private boolean fireAfterCreateNewData = true;

    public boolean isFireAfterCreateNewData() {
        return fireAfterCreateNewData;
    }

    public void setFireAfterCreateNewData(boolean fireAfterCreateNewData) {
        this.fireAfterCreateNewData = fireAfterCreateNewData;
    }
}
