/*
 * Lists the logged-in user's own assets on mobile. These are cards whose `headuseperson` is the
 * user, that are not backups, not storaged and not deleted, and whose bill status is C. The list
 * can be narrowed by the search box text. Each bill opened from the list gets a "showBill" close
 * callback. When that bill returns a `ReturnDataBean` with Update, the `fa_my_asset_template` list
 * is shown again as a floating form.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 移动端我的资产插件
 *
 */
public class MyAssetListFormPlugin extends AbstractMobListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // This base filter limits rows to cards held by the current user. All later filters narrow
        // it further.
        qFilters.add(new QFilter("headuseperson", "=", ContextUtil.getUserId()));
        MobileSearch mobileSearch = this.getView().getControl("mobilesearchap");
        // 获取搜索框的文本
        final String assetName = mobileSearch.getText();
        if (!StringUtils.isBlank(assetName)) {
            // A substring match: text "pump" becomes the pattern "%pump%". Blank or
            // whitespace-only text adds no name filter.
            qFilters.add(new QFilter("assetname", "like", "%" + assetName + "%"));
        }
        qFilters.add(new QFilter("isbak", "=", false));
        // 资产未入库
        qFilters.add(new QFilter("isstoraged", "=", false));
        // 业务状态：非删除
        qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
        // 单据状态：审核完成
        qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        e.setQFilters(qFilters);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        // Registers this plugin under "showBill", so `closedCallBack` receives whatever the opened
        // bill returns.
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "showBill"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof ReturnDataBean) {
            ReturnDataBean returnDataBean = (ReturnDataBean) returnData;
            // Only an Update action reopens the template. Other codes, or return data that is not
            // a `ReturnDataBean` (such as null), do nothing.
            if (returnDataBean.getActionCode() == ReturnDataBean.ActionCode.Update) {
                MobileListShowParameter showParameter = new MobileListShowParameter();
                // Opens the template form with `fa_mobile` as its bill form under app "fa". The
                // list is not refreshed in place.
                showParameter.setBillFormId("fa_mobile");
                showParameter.setFormId("fa_my_asset_template");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setAppId("fa");
                this.getView().showForm(showParameter);
            }
        }

    }
}
