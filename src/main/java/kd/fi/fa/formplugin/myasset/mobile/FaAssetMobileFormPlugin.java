/*
 * Controls who may open a mobile asset card. Before the form opens, the current user's license for
 * `fa_card_real_base` is checked. Opening is cancelled only when the form's app is "fap" and the
 * check reports no license. On initialize, a card opened from a scan loads its `headuseperson` and
 * `assetunit`. The view returns false to its parent and closes unless the user is that staff
 * member or manages the card in that unit.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;

public class FaAssetMobileFormPlugin extends AbstractMobFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 校验当前用户对资产卡片业务对象的许可
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkByAppAndBizObj("/OSOW2CPH91+", "fa_card_real_base", UserServiceHelper.getCurrentUserId());

        String appId = e.getFormShowParameter().getAppId();
        // `Boolean.FALSE.equals` cancels only on an explicit false, so a null `hasLicense` still
        // lets the form open, and other app ids are never blocked here.
        if ("fap".equals(appId) && Boolean.FALSE.equals(licenseCheckResult.getHasLicense())) {
            e.setCancel(true);
            // The form supplied by the license check is shown in place of the cancelled one.
            e.setCancelFormShowParameter(licenseCheckResult.getCancelFormShowParameter());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // 来源为扫码时，对资产职员进行权限校验
        if (this.getView().getFormShowParameter() instanceof MobileBillShowParameter) {
            MobileBillShowParameter formShowParameter = (MobileBillShowParameter) getView().getFormShowParameter();
            // Only scan-opened cards are checked. Cards opened any other way skip the staff check
            // entirely.
            if (formShowParameter.getCustomParam("scanResult") != null) {
                Object pkId = formShowParameter.getPkId();
                // 根据资产id，获资产信息
                QFilter qFilter = new QFilter("id", "=", pkId);
                DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "id,headuseperson,assetunit", qFilter.toArray());
                // 获得当前职员id，判断当前职员是否为管理人员，是否具有查看当前资产的权限
                long userId = UserServiceHelper.getCurrentUserId();
                // This stays empty when the card is missing or the user is the card's staff member,
                // and in those cases the check below short-circuits before reading it.
                List<Object> assetIds = new ArrayList<>(1);
                // 若登陆的是资产卡片上的资产职员，则无需权限校验；若不是，则进入校验
                if (realCard != null && userId != realCard.getLong("headuseperson")) {
                    long assetUnitId = realCard.getLong("assetunit");
                    // These are the asset ids the user currently manages in the card's unit. The
                    // scanned `pkId` must appear here to keep the view open.
                    assetIds = FaManageAssetsUtils.getLatestManageAssetIds(assetUnitId, userId);
                }
                // 登陆的既不是资产卡片上的资产职员，又不是管理人员，则将界面关闭
                if (realCard == null || userId != realCard.getLong("headuseperson") && !assetIds.contains(pkId)) {
                    // False is returned to the parent before closing, so the caller can tell
                    // access was refused.
                    this.getView().returnDataToParent(false);
                    this.getView().close();
                }
            }
        }
    }

}
