/*
 * Shows a prompt page after a scan that needs the user's attention. afterCreateNewData caches the
 * record and scheme values, shows the error and detail text passed in by the opener, and either
 * fills the card display or hides the card panels when there is neither a record nor a real card.
 * The scan button either hands scanning back to the parent or calls the scan API here. The list
 * button opens the inventory list for the cached scheme.
 */
package kd.fi.fa.inventory.mobile;

import java.util.EventObject;

import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.util.StringUtils;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobFormPlugin;

/**
 * 盘点提示页面
 */
public class FaInventoryErrorPlugin extends AbstractFaMobFormPlugin {

  /**
   * LOG
   */
  private static Log log = LogFactory.getLog(FaInventoryErrorPlugin.class);

  /**
   * 注册监听事件（原生事件）
   * @param e 事件对象
   * @see FaInventoryErrorPlugin#registerListener
   */
  public void registerListener(final EventObject e) {
    // Only these two keys are handled in click.
    this.addClickListeners(new String[]{"scan", "tolist"});
  }
  
    @Override
    public void afterCreateNewData(EventObject e) {
        MobileFormShowParameter showParameter = (MobileFormShowParameter) this.getView().getFormShowParameter();
        String recordId = showParameter.getCustomParam("recordid");
        String schemeId = showParameter.getCustomParam("schemeid");
        Long realcardId = showParameter.getCustomParam("realcardid");
        String schemeName = showParameter.getCustomParam("schemename");
        // The tolist branch of click reads the scheme values back from this cache.
        getPageCache().put("recordid", recordId);
        getPageCache().put("schemeid",schemeId);
        getPageCache().put("schemename",schemeName);
        log.info("realcardId == null："+(realcardId == null));
        log.info("盘点方案记录id：" + recordId);
        log.info("FaInventoryErrorPlugin.afterCreateNewData------schemeid----："+schemeId);
        log.info("FaInventoryErrorPlugin.afterCreateNewData------schemeName----："+schemeName);
        log.info("实物卡片id:"+realcardId);
        // 无盘点记录且无实物卡片时隐藏卡片信息面板
        if(StringUtils.isEmpty(recordId) && realcardId == null){
          log.info("被隐藏");
          getView().setVisible(false,"flexpanelap5","flexpanelap1");
        }else{
          log.info("是否更新");
          // Runs when at least one id is present, e.g. record id "1001" with a null real card id
          // still updates the display.
          FaInventoryTemplateUtil.updateRealCardShowInfo(this.getView(),log,recordId,realcardId);
        }
        String errorTip = showParameter.getCustomParam("errortip");
        String detailTip = showParameter.getCustomParam("detailtip");
        Label errorTipLabel = this.getView().getControl("errortip");
        Label detailTipLabel = this.getView().getControl("detailtip");
        // Both labels take the opener's errortip and detailtip parameters as they are.
        errorTipLabel.setText(errorTip);
        detailTipLabel.setText(detailTip);
    }


  /**
   * 按钮（原生按钮）点击事件
   * @param evt 事件对象
   * @see FaInventoryErrorPlugin#click
   */
  public void click(final EventObject evt) {
    final Control source = (Control) evt.getSource();
    final String key = source.getKey();
    switch (key) {
      case "scan": {
        final Object isNewVersion = this.getView().getFormShowParameter().getCustomParam("isNewVersion");
        // As in the detail page, a "true" flag (Boolean or string) returns "scanByParent" and
        // closes; return leaves click without scanning here.
        if (isNewVersion != null && "true".equals(isNewVersion.toString())) {
          this.getView().returnDataToParent("scanByParent");
          this.getView().close();
          return;
        }
        final MobileFormView view = (MobileFormView) this.getView();
        // Otherwise the scan API is called on this view.
        FaInventMobUtil.callScanApi(view);
        break;
      }
      case "tolist": {
        String schemeId = this.getPageCache().get("schemeid");
        log.info("盘点提示跳转盘点列表------盘点方案id:"+schemeId);
        String schemeName = this.getPageCache().get("schemename"); 
        log.info("盘点提示跳转盘点列表------盘点方案Name:"+schemeName);
          // Opens the inventory list for the scheme cached at page creation.
          FaInventMobUtil.showFaInventoryBillMobForm(this.getView(),schemeId,schemeName);
      	break;
      }
      default:
    	  break;
    }
  
}
}
