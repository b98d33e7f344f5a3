/*
 * Serves the list of inventory records for one task inside a mobile page. Before the form opens,
 * it may switch the form to the dhc app based on two license checks for the current user. Each
 * row's entrust column is formatted as a code relative to that user. A "searchText" custom
 * parameter becomes a full-text filter over the search control's filter columns. Opening a row is
 * replaced by one of three result forms, whose close result either goes to the scan handler or
 * makes this list ask its parent to refresh and then close.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.inventory.mobile.FaInventMobUtil;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobListPlugin;
import kd.fi.fa.utils.FapMobUtil;

/**
 * 盘点记录
 *
 */
public class FaInventRecordMobListPlugin extends AbstractFaMobListPlugin {

    /**
     * 在显示前
     *
     * @param e 参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 无资产应用许可但有dhc许可时，切换到dhc应用打开
        long userId = UserServiceHelper.getCurrentUserId();
        // Both checks use the same business object and the current user and differ only in the app
        // identifier, which is passed as it stands.
        LicenseCheckResult fapLicense = LicenseServiceHelper.checkByAppAndBizObj("/OSOW2CPH91+", "fa_inventory_record", userId);
        LicenseCheckResult dhcLicense = LicenseServiceHelper.checkByAppAndBizObj("0HAJN6NF6DOV", "fa_inventory_record", userId);
        // The app is switched only when the first license is missing and the second is present; in
        // every other case the show parameter is left as it is.
        if (!fapLicense.getHasLicense() && dhcLicense.getHasLicense()) {
            e.getFormShowParameter().setAppId("dhc");
            e.getFormShowParameter().setHasRight(true);
        }
        // The base handler runs after the adjustment, so it sees the changed app id and right
        // flag.
        super.preOpenForm(e);
    }

    /**
     * 格式化委托标识列
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject record = e.getRowData();
        // Only the entrustenum column is reformatted; other columns keep what the base class
        // produced.
        if ("entrustenum".equals(e.getColKey())) {
            DynamicObject entrust = record.getDynamicObject("inventoryentrust");
            long currentUserId = UserServiceHelper.getCurrentUserId();
            // No entrust gives "0", the current user as consignor gives "1", and as consignee
            // gives "2". A user who is neither leaves the value unchanged.
            if (entrust == null) {
                e.setFormatValue("0");
            } else if (Objects.equals(currentUserId, entrust.getDynamicObject("consignor").getLong("id"))) {
                e.setFormatValue("1");
            } else if (Objects.equals(currentUserId, entrust.getDynamicObject("consignee").getLong("id"))) {
                e.setFormatValue("2");
            }
        }
    }

    /**
     * 绑定前增加查询条件
     *
     * @param e 绑定事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MobileSearch search = this.getControl("mobilesearchap");
        List<Control> items = search.getItems();

        Object searchParam = getView().getFormShowParameter().getCustomParam("searchText");

        // A filter is built only when the search control has items and the opener passed
        // searchText.
        if (items != null && !items.isEmpty() && searchParam != null) {
            String searchText = searchParam.toString();
            QFilter qFilter = null;
            for (Control item : items) {
                if (item instanceof FilterColumn) {
                    FilterColumn filterColumn = (FilterColumn) item;
                    // The first filter column starts the filter and later ones are OR-ed onto it.
                    // For example, with columns a and b and text "x", a row matches if a or b
                    // full-text matches "x". Items that are not FilterColumn are skipped.
                    if (qFilter == null) {
                        qFilter = new QFilter(filterColumn.getFieldName(), "ftlike", searchText);
                    } else {
                        qFilter.or(new QFilter(filterColumn.getFieldName(), "ftlike", searchText));
                    }
                }
            }
            if (getView().getFormShowParameter() instanceof MobileListShowParameter) {
                MobileListShowParameter parameter = (MobileListShowParameter) getView().getFormShowParameter();
                // If no filter column existed, qFilter stays null and nothing is added.
                if (qFilter != null) {
                    // The same filter goes into both the show parameter's list filters and the
                    // bound BillList's filter parameter.
                    parameter.getListFilterParameter().getQFilters().add(qFilter);
                    BillList source = (BillList) e.getSource();
                    source.getFilterParameter().getQFilters().add(qFilter);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The opener must supply both schemeid and schemename; they are kept in the page cache for
        // this list view.
        getPageCache().put("schemeid", customParams.get("schemeid").toString());
        getPageCache().put("schemename", customParams.get("schemename").toString());
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The default bill form is cancelled and replaced by one of the result forms below.
        e.setCancel(true);
        String pkId = e.getParameter().getPkId().toString();
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(pkId));
        DynamicObject record = QueryServiceHelper.queryOne("fa_inventory_record", "inventorystate,difference,realcard,inventschemeentry,inventschemeentry.name,reason",
            qFilter.toArray());
        String schemeName = record.getString("inventschemeentry.name");
        String schemeId = record.getString("inventschemeentry");
        // State "B" opens the detail form with the real card. Otherwise a difference of zero or
        // more (for example 0) opens the success form, and a negative difference opens the loss
        // form with the reason. All three use the "showInventResult" callback.
        if ("B".equals(record.getString("inventorystate"))) {
            Map<String, Object> customParams = FaInventMobUtil.getCustomParams(pkId, schemeId, schemeName, Long.valueOf(record.getLong("realcard")), null);
            FapMobUtil.showMobFormWithClosedCallback(this, "fa_mobile_inventdetail", customParams, "showInventResult");
        } else if (record.getBigDecimal("difference").compareTo(BigDecimal.ZERO) >= 0) {
            Map<String, Object> customParams = FaInventMobUtil.getCustomParams(pkId);
            FapMobUtil.showMobFormWithClosedCallback(this, "fa_mobile_inventsuccess", customParams, "showInventResult");
        } else {
            Map<String, Object> customParams = FaInventMobUtil.getCustomParams(pkId, schemeId, schemeName, null, record.getString("reason"));
            FapMobUtil.showMobFormWithClosedCallback(this, "fa_mobile_inventloss", customParams, "showInventResult");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("showInventResult".equals(evt.getActionId())) {
            // A String result is passed to the scan handler. Any other result, including null,
            // sends "refresh" to the parent, which the task page's showRecordList callback answers
            // with a refresh.
            if (evt.getReturnData() instanceof String) {
                FaInventMobUtil.handleClosedCallBackWithScan(this, evt.getReturnData().toString());
            } else {
                this.getView().returnDataToParent("refresh");
                this.getView().close();
            }
        }
    }
}
