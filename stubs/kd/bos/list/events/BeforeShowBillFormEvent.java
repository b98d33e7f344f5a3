// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {

    private kd.bos.bill.BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source) {
        super(source);
    }

    public BeforeShowBillFormEvent(Object source, kd.bos.bill.BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    /** What the list is about to open: the bill form and the row's primary key. */
    public kd.bos.bill.BillShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
