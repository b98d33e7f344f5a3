/*
 * Shows the loss result page for an inventory record. afterCreateNewData caches the scheme id and
 * name and fills the card display from the record id alone. Recheck starts a new scan through
 * handleScanClick, and the list button opens the inventory list using the cached scheme.
 */
package kd.fi.fa.inventory.mobile;

import java.util.EventObject;

import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobFormPlugin;

/**
 * 盘亏页面
 */
public class FaInventoryLossPlugin extends AbstractFaMobFormPlugin {

    /**
     * LOG
     */
    private static Log log = LogFactory.getLog(FaInventoryLossPlugin.class);

    /**
     * 注册监听事件（原生事件）
     *
     * @param e 事件对象
     * @see FaInventoryLossPlugin#registerListener
     */
    public void registerListener(final EventObject e) {
        this.addClickListeners(new String[]{"recheck","tolist"});
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        MobileFormShowParameter mobileFormShowParameter = (MobileFormShowParameter) this.getView().getFormShowParameter();
        String recordId = mobileFormShowParameter.getCustomParam("recordid");
        String schemeId = mobileFormShowParameter.getCustomParam("schemeid");
        String schemeName = mobileFormShowParameter.getCustomParam("schemename");
        // The record id is not cached because neither button needs it.
        getPageCache().put("schemeid",schemeId);
        getPageCache().put("schemename",schemeName);
        // Only the record id is passed; the real card id argument is null.
        FaInventoryTemplateUtil.updateRealCardShowInfo(this.getView(),log,recordId,null);
    }


    /**
     * 按钮（原生按钮）点击事件
     *
     * @param evt 事件对象
     * @see FaInventoryLossPlugin#click
     */
    public void click(final EventObject evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        switch (key) {
            case "recheck":{
                // Scanning again is handled entirely by FaInventMobUtil on this view.
                FaInventMobUtil.handleScanClick((MobileFormView) this.getView());
                break;
            }
            case "tolist": {
                // The scheme values come from the page cache filled in afterCreateNewData.
                FaInventMobUtil.showFaInventoryBillMobForm(this.getView(), this.getPageCache().get("schemeid"),this.getPageCache().get("schemename"));
                break;
            }
            default:
            	break;
        }
    
}

}
