/*
 * Edit plug-in of a financial card. Each field change is handed to FinCardPropChangeHandle, which
 * keeps the depreciation fields in step with each other and with the asset policy. Subclasses
 * read the card's physical card through getRealCard.
 */
package kd.fi.fa.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.fa.formplugin.viewhandle.FinCardPropChangeHandle;

/**
 * @Description 财务卡片编辑插件
 */
public class FaCurCardFinEditPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        FinCardPropChangeHandle.getInstance().handlePropChange(propName, e.getChangeSet()[0], this.getModel(), this.getView());
    }

    /**
     * 财务卡片对应的实物卡片，没有时为 null
     */
    protected DynamicObject getRealCard() {
        return (DynamicObject) this.getModel().getValue("realcard");
    }
}
