/*
 * Backs the mobile asset card list. Under app "fap" it checks the license for the real card object
 * and, when the user has no license, cancels opening and shows the form that the check supplies.
 * When the parent form is "fap_mobile_home", it limits rows to cards used by the current user
 * whose business status is not DELETE. When the custom parameter "fapMobileHome" is true, it stops
 * the list from closing with a selection whose cards belong to different asset units.
 */
package kd.fi.fa.formplugin.myasset.mobile.moblist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

public class FapAssetMobListPlugin extends AbstractMobListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The check runs for every open, but its result is only used when the app id is "fap".
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkByAppAndBizObj("/OSOW2CPH91+", "fa_card_real_base", UserServiceHelper.getCurrentUserId());
        String appId = e.getFormShowParameter().getAppId();
        // Boolean.FALSE.equals cancels only on an explicit false; a null result lets the form
        // open.
        if ("fap".equals(appId) && Boolean.FALSE.equals(licenseCheckResult.getHasLicense())) {
            e.setCancel(true);
            e.setCancelFormShowParameter(licenseCheckResult.getCancelFormShowParameter());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        if ("fap_mobile_home".equals(parentFormId)) {
            // Both filters apply only under the mobile home parent; other parents see the
            // unfiltered list.
            e.getQFilters().add(new QFilter("headuseperson", "=", UserServiceHelper.getCurrentUserId()));
            e.getQFilters().add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only a Boolean true enables the check; any other value, or a missing one, skips it.
        Object fapMobileHome = getView().getFormShowParameter().getCustomParam("fapMobileHome");
        if (Boolean.TRUE.equals(fapMobileHome)) {
            Object source = e.getSource();
            if (source instanceof MobileListView) {
                ListSelectedRowCollection selectedRows = ((MobileListView) source).getSelectedRows();
                List<Object> ids = new ArrayList<>(selectedRows.size());
                for (ListSelectedRow row : selectedRows) {
                    ids.add(row.getPrimaryKeyValue());
                }
                QFilter qFilter = new QFilter("id", "in", ids);
                // Fetches only the "assetunit" field of the selected cards from "fa_card_real".
                DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "assetunit", qFilter.toArray());
                // Zero means no unit has been seen yet, and the first card sets it. For example,
                // units 7, 7, 9: the third card differs, so a tip is shown and closing is
                // cancelled.
                long assetunitId = 0;
                for (DynamicObject realCard : realCards) {
                    if (assetunitId == 0) {
                        assetunitId = realCard.getLong("assetunit");
                    } else if (assetunitId != realCard.getLong("assetunit")) {
                        getView().showTipNotification(ResManager.loadKDString("所选卡片的资产组织不一致，请重新选择。", "FapMobileHomePlugin_1",
                                "fi-fa-formplugin", new Object[]{}));
                        e.setCancel(true);
                        break;
                    }
                }
            }
        }
    }
}
