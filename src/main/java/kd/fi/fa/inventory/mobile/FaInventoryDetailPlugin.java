/*
 * Shows one inventory record's details on mobile. afterCreateNewData copies the scheme id, scheme
 * name and record id from the opening parameters into the page cache and fills the card display
 * through FaInventoryTemplateUtil. click and showBillForm later read those cached values to open a
 * floating loss-reason form or start a scan. When the loss-reason form closes with "submit",
 * closedCallBack reports the record to this page's parent and closes this page.
 */
package kd.fi.fa.inventory.mobile;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobFormPlugin;

/**
 *
 *<p><b>Description：盘点列表详情</b>
 * 
 */
public class FaInventoryDetailPlugin extends AbstractFaMobFormPlugin {

  /**
   * LOG
   */
  private static Log log = LogFactory.getLog(FaInventoryDetailPlugin.class);

  /**
   * 注册监听事件（原生事件）
   * @param e 事件对象
   * @see FaInventoryDetailPlugin#registerListener
   */
  public void registerListener(final EventObject e) {
    // Only these two control keys reach click; any other key falls to the default branch.
    this.addClickListeners(new String[]{"lossasset", "scaninvent"});
  }
  @Override
  public void afterCreateNewData(EventObject e) {
     
     MobileFormShowParameter mobileFormShowParameter = (MobileFormShowParameter)this.getView().getFormShowParameter();
     String schemeId = mobileFormShowParameter.getCustomParam("schemeid");
     String schemeName = mobileFormShowParameter.getCustomParam("schemename");
     Long realCardId = mobileFormShowParameter.getCustomParam("realCardId");
     String recordId = mobileFormShowParameter.getCustomParam("recordid");

     // click and showBillForm read these values from the page cache, not from the show parameter;
     // realCardId is not cached and is used only for the display update below.
     getPageCache().put("schemeid",schemeId);
     getPageCache().put("schemename",schemeName);
     getPageCache().put("recordid",recordId);

      FaInventoryTemplateUtil.updateRealCardShowInfo(this.getView(),log,recordId,realCardId);
    }


  /**
   * 按钮（原生按钮）点击事件
   * @param evt 事件对象
   * @see FaInventoryDetailPlugin#click
   */
  public void click(final EventObject evt) {
    final Control source = (Control)evt.getSource();
    final String key = source.getKey();
    // Read once before the switch because both branches use it.
    String recordId = this.getPageCache().get("recordid");
    switch (key) {
      case "lossasset": {
        showBillForm("fa_mobile_lossreason", recordId);
        break;
      }
      case "scaninvent": {
        // The flag is compared as text, so either a Boolean true or the string "true" matches; an
        // absent or other value falls through to scanning from this page.
        final Object isNewVersion = this.getView().getFormShowParameter().getCustomParam("isNewVersion");
        if (isNewVersion != null && "true".equals(isNewVersion.toString())) {
          // The parent gets "scanByParent" and does the scanning itself; break skips the local
          // scan.
          this.getView().returnDataToParent("scanByParent");
          this.getView().close();
          break;
        }
        final MobileFormView view = (MobileFormView) this.getView();
        String schemeId = this.getPageCache().get("schemeid");
        String schemeName = this.getPageCache().get("schemename");
        FaInventMobUtil.scanInventory(view, UserServiceHelper.getCurrentUserId(), recordId,schemeId,schemeName);
        break;
      }
      default:
      	break;
    }
  }
  private void showBillForm(String formId, Object recordId) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid",recordId);
        showParameter.setCustomParam("schemeid",getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename",getPageCache().get("schemename"));
        // closedCallBack matches this action id.
        showParameter.setCloseCallBack(new CloseCallBack(this,"showLossReason"));
        log.info("FaInventoryDetailPlugin.showBillForm----schemeid："+getPageCache().get("schemeid"));
        log.info("FaInventoryDetailPlugin.showBillForm----schemename："+getPageCache().get("schemename"));
        getView().showForm(showParameter);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Objects.equals tolerates null return data, such as a close with nothing returned; only
        // the exact string "submit" continues.
        if (("showLossReason".equals(evt.getActionId())) && (Objects.equals("submit",evt.getReturnData()))){
            // The parent receives the prefix plus the record id from the show parameter, e.g.
            // record 1001 gives "lossReasonSubmited_1001".
            getView().returnDataToParent("lossReasonSubmited_" + getView().getFormShowParameter().getCustomParam("recordid"));
            getView().close();
        }
   }
}
