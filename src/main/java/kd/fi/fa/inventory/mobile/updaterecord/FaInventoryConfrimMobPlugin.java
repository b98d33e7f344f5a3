/*
 * Mobile confirmation bill for an inventory record. On open it defaults the counted quantity to
 * the book quantity. On save it stamps state, way, user and time. After a successful save it
 * returns the record id to the opening page and closes.
 */
package kd.fi.fa.inventory.mobile.updaterecord;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.user.UserServiceHelper;

public class FaInventoryConfrimMobPlugin extends AbstractMobBillPlugIn {
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getModel().setValue("inventoryquantity", getModel().getValue("bookquantity"));
		// Clears the dirty flag so the defaulted quantity alone does not count as an unsaved
		// change.
		getModel().setDataChanged(false);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Runs before the save executes, so the stamped values are part of the saved record.
		if (args.getSource() instanceof Save) {
			getModel().setValue("inventorystate", "A");
			getModel().setValue("inventoryway", "A");
			getModel().setValue("inventoryuser", UserServiceHelper.getCurrentUserId());
			getModel().setValue("inventorytime", new Date());
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// The platform's save message is suppressed because the view closes at once; the
			// parent receives status and recordId instead.
			afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
			Map<String, Object> result = new HashMap<>(2);
			result.put("status", "success");
			result.put("recordId", getModel().getDataEntity().getString("id"));
			getView().returnDataToParent(result);
			getView().close();
		}
	}

}
