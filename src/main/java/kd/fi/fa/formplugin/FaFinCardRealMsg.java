/*
 * Shows a read-only summary of a physical asset card taken from the record of the page that opened
 * this form, and handles clicks on the "buttonap" button and the "l_number" label.
 * afterCreateNewData reads the parent record's "realcard", writes its id into this form's own
 * "realcard" field and fills the labels through loadLabelInfo. click later reads that stored id
 * back and reloads the card, so it relies on afterCreateNewData having set it. The "buttonap"
 * click opens a modal "fa_additiondevice" form with the card's "facility_entry" rows, and the
 * "l_number" click opens the card itself in a tab.
 */
package kd.fi.fa.formplugin;

import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.fa.business.dao.factory.FaInitRealCardDaoFactory;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.sdk.annotation.SdkDeprecated;

public class FaFinCardRealMsg extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The source record is found through the parent page id carried in this form's show
        // parameter, so the data comes from whichever view opened this one.
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        IDataModel parentModel = parentView.getModel();
        DynamicObject dynObj = parentModel.getDataEntity();
        DynamicObject realCurCard = (DynamicObject) dynObj.get("realcard");
        // With no card on the parent record, neither this form's "realcard" field nor any label is
        // set.
        if (realCurCard != null) {
            getModel().setValue("realcard", realCurCard.getLong("id"));
            loadLabelInfo(realCurCard, this.getView());
        }
    }

    /**
     * Static, and takes the view as an argument, so it needs only a view that has these label
     * keys; dotted keys such as "org.name" read a field of a referenced record.
     */
    public static void loadLabelInfo(DynamicObject realCurCard, IFormView view) {
        ((Label) view.getControl("l_org")).setText(realCurCard.getString("org.name"));
        ((Label) view.getControl("l_assetname")).setText(realCurCard.getString("assetname"));
        ((Label) view.getControl("l_assetname1")).setText(realCurCard.getString("assetname"));
        ((Label) view.getControl("l_model")).setText((String) realCurCard.get("model"));
        ((Label) view.getControl("l_number")).setText((String) realCurCard.get("number"));
        ((Label) view.getControl("l_assetcat")).setText(realCurCard.getString("assetcat.name"));
        // Dates follow the current user's date format setting, which is looked up once per call.
        String dateFormat = InteServiceHelper.getDateFormat(ContextUtil.getUserId());
        ((Label) view.getControl("l_realaccountdate")).setText(FaUtils.parseDateByFormatString(realCurCard.getDate("realaccountdate"), dateFormat));
        ((Label) view.getControl("l_originmethod")).setText(realCurCard.getString("originmethod.name"));
        ((Label) view.getControl("l_storeplace")).setText(realCurCard.getString("storeplace.name"));
        // Only the department name is replaced with an empty string when null; the other labels
        // get whatever the card returns.
        String headUseDeptName = realCurCard.getString("headusedept.name");
        ((Label) view.getControl("l_headusedept")).setText(headUseDeptName != null ? headUseDeptName : "");
        ((Label) view.getControl("l_supplier")).setText(realCurCard.getString("supplier.name"));
        // The "buttonap" button is enabled only when the card's "isfacility" flag is true, and
        // that button is what opens the facility dialog in click.
        view.setEnable(realCurCard.getBoolean("isfacility"), "buttonap");
        // With a unit, the amount is shown at that unit's "precision" scale, so amount 5 with
        // precision 2 prints "5.00". Without a unit, trailing zeros are stripped and plain
        // notation is used, so 5.000 prints "5".
        Long unitID = (Long) realCurCard.get("unit.id");
        if (unitID != null) {
            // Only the "precision" field of the unit is loaded, and it comes from the cache.
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitID, "bd_measureunits", "precision");
            int unitPrecision = unit.getInt("precision");
            ((Label) view.getControl("l_assetamount")).setText(realCurCard.getBigDecimal("assetamount").setScale(unitPrecision, RoundingMode.HALF_UP).toString());
        } else {
            ((Label) view.getControl("l_assetamount")).setText(realCurCard.getBigDecimal("assetamount").stripTrailingZeros().toPlainString());
        }
    }

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys must be registered here or click below is never called for them.
        this.addClickListeners(new String[]{"buttonap"});
        this.addClickListeners(new String[]{"l_number"});
    }

    /**
     * 重写控件的单击事件处理
     */
    @Override
    @SdkDeprecated
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        IDataModel dataModel = this.getModel();
        // The card is reloaded through the DAO by the primary key stored in afterCreateNewData, so
        // both branches work on that reloaded object, not on the parent form's copy.
        DynamicObject realcard = FaInitRealCardDaoFactory.getInstance().queryOne(dataModel.getDataEntity().getDynamicObject("realcard").getPkValue());
        String controlKey = control.getKey();
        if ("buttonap".equals(controlKey)) {
            DynamicObjectCollection advs = realcard.getDynamicObjectCollection("facility_entry");
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fa_additiondevice");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The whole "facility_entry" collection is handed to the modal form as the custom
            // parameter "entry".
            param.setCustomParam("entry", advs);
            this.getView().showForm(param);
        } else if ("l_number".equals(controlKey)) {
            Object realPk = realcard.getPkValue();
            // Opens "fa_card_real" in a tab for the reloaded card's primary key, titled with a
            // localized resource string.
            FaUtils.showTabForm("fa_card_real", ResManager.loadKDString("实物卡片", "FaFinCardRealMsg_0", "fi-fa-formplugin", new Object[0]), realPk, this.getView());
        }

    }
}
