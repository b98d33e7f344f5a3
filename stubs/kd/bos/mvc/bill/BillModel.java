// Stand-in for the platform's class: the model the host gives every form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class BillModel extends AbstractFormDataModel implements IBillModel {

    public BillModel(MainEntityType type) {
        super(type);
    }
}
