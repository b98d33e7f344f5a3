/*
 * Edit plug-in of the lease contract form: when a saved contract is shown (opened or reloaded), it
 * fills the business-record tabs through LeaseBizRecordTabHandler.
 */
package kd.fi.fa.formplugin.lease;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class LeaseContractEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            new LeaseBizRecordTabHandler(this.getView()).handle();
        }
    }
}
