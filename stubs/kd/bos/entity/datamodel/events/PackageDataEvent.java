// Stand-in for the platform's class: a list cell is about to be shown; a plug-in may format it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final String colKey;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, String colKey, DynamicObject rowData, Object formatValue) {
        super(source);
        this.colKey = colKey;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public String getColKey() {
        return colKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
