// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {

    private BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source) {
        super(source);
    }

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    /** What the list is about to open: the bill form and the row's primary key. */
    public BillShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
