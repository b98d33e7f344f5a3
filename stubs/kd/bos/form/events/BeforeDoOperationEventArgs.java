// Stand-in for the platform's class: the event before an operation runs; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    /** The list rows the operation runs on (those selected when it started). */
    public ListSelectedRowCollection getListSelectedData() {
        return getSource() instanceof FormOperate
                ? ((FormOperate) getSource()).getListSelectedData()
                : new ListSelectedRowCollection();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
