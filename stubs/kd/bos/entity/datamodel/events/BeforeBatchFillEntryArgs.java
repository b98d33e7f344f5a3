// Stand-in for the platform's class: an event the host fires to the plug-ins. Before a batch fill
// of one entry field, plug-ins may narrow which rows get the value through the predicate.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs extends EventObject {
    private Predicate<Object> predicate = item -> true;

    public BeforeBatchFillEntryArgs(Object source) {
        super(source);
    }

    public Predicate<Object> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<Object> predicate) {
        this.predicate = predicate;
    }

    /** One row the fill would write: the field being filled and the row index. */
    public static class RowItem {
        private final IDataEntityProperty selProp;
        private final int row;

        public RowItem(IDataEntityProperty selProp, int row) {
            this.selProp = selProp;
            this.row = row;
        }

        public IDataEntityProperty getSelProp() {
            return selProp;
        }

        public int getRow() {
            return row;
        }
    }
}
