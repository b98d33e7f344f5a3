/*
 * Runs the guide page shown before a first inventory scan. afterCreateNewData caches the record
 * and scheme values and records whether the current user already has a row in fa_table_firstinvent
 * ("1") or not ("0"). The picture click toggles the isshow value and its icon. The scan click
 * writes isshow to t_fa_showeg, inserting or updating according to the cached flag, and opens the
 * client QR scanner only after that write succeeds.
 */
package kd.fi.fa.inventory.mobile;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ClientMethod;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobListPlugin;

import org.apache.log4j.Logger;

/**
 * 首次盘点引导页面
 */
public class FaInventoryEgPlugin extends AbstractFaMobListPlugin implements RowClickEventListener{
	
    /**
     * LOG
     */
    private static Logger log = Logger.getLogger(FaInventoryEgPlugin.class);
    
  /**
   * 注册监听事件（原生事件）
   * @param e 事件对象
   * @see FaInventoryEgPlugin#registerListener
   */
  public void registerListener(final EventObject e) {
    this.addClickListeners(new String[]{"scan", "selectpicture"});
  }
  
  @Override
public void beforeBindData(final EventObject e) {
     // Simplified and traditional Chinese both get the first banner; every other language gets the
     // second.
     Lang lang = RequestContext.get().getLang();
     Image image = this.getControl("imageap");
     if(Lang.zh_CN.equals(lang)||Lang.zh_TW.equals(lang)){
    	 image.setUrl("/images/mobile/banner/rrzc_slt.png");
     }else{
    	 image.setUrl("/images/mobile/banner/rrzc_slt2.png");
     }
  }

  @Override
  public void afterCreateNewData(EventObject e) {
	  MobileFormShowParameter showParameter = (MobileFormShowParameter)this.getView().getFormShowParameter();
	  String recordId = showParameter.getCustomParam("recordid");
	  String schemeId = showParameter.getCustomParam("schemeid");
      String schemeName = showParameter.getCustomParam("schemename");
      this.getPageCache().put("recordid", recordId);
      this.getPageCache().put("schemeid", schemeId);
      this.getPageCache().put("schemename", schemeName);
      log.info("盘点方案记录id：" + recordId);
      // The flag is computed when the page is created (updateEgTable sets it once it has inserted
      // the row), and updateEgTable reads it back from the cache.
      this.getPageCache().put("insertorupdate",insertOrUpdate());
  }
  
  private String insertOrUpdate(){
	  QFilter fuserid = new QFilter("userid","=",ContextUtil.getUserId());
	  // Only the existence of a row for this user counts; the loaded showeg value is never
	  // inspected.
	  DynamicObject eg = BusinessDataServiceHelper.loadSingle("fa_table_firstinvent", "showeg", new QFilter[]{fuserid});
	  if(eg == null){
		  return "0";
	  }
	  return "1";
	  
  }
  /**
   * 按钮（原生按钮）点击事件
   * @param evt 事件对象
   * @see FaInventoryEgPlugin#click
   */
  public void click(final EventObject evt) {
    final Control source = (Control)evt.getSource();
    final String key = source.getKey();
    switch (key) {
      case "scan": {
    	  // The value is whatever selectItem last toggled it to.
    	  boolean state =(boolean)this.getModel().getValue("isshow");
    	  boolean isSuccess = updateEgTable(state);
    	  // A failed write ends the click before the scanner is opened.
    	  if(!isSuccess){
    		  log.info("数据库更新t_fa_showeg失败");
    		  return;
    	  }
          final MobileFormView view = (MobileFormView) this.getView();
          view.callClientAppMethod(ClientMethod.ScanQRCode, null);
          break;
        }
      case "selectpicture":
    	  selectItem();
    	  break;
      default:
    	  break;
    }
  }
  private boolean updateEgTable(boolean state){
	  String operType = this.getPageCache().get("insertorupdate");
	  // The checkbox is stored as the text "1" for true and "0" for false.
	  String showeg = state ? "1" : "0";
	  String sql = "";
	  if("0".equals(operType)){
		  
		  // Takes one new id from the fa_table_firstinvent id sequence for the inserted row.
		  long genLongId = DBServiceHelper.genLongIds("fa_table_firstinvent",1)[0];
		  sql = "insert into t_fa_showeg(fid,fshoweg,fuserid) values (?,?,?) ";
		  log.info("----------------更新语句sql：" + sql);
		  // The result of DB.execute becomes the success flag that click checks; once the row
		  // exists, a later click on this page updates it.
		  boolean inserted = DB.execute(DBRoute.of("fa"), sql, new Object[]{genLongId,showeg,ContextUtil.getUserId()});
		  if (inserted) {
			  this.getPageCache().put("insertorupdate", "1");
		  }
		  return inserted;
	  }else{
		  sql = "update t_fa_showeg set fshoweg = ? where fuserid = ?";
		  log.info("----------------更新语句sql：" + sql);
		  return DB.execute(DBRoute.of("fa"), sql, new Object[]{showeg, String.valueOf(ContextUtil.getUserId())});
	  }
  }
  private void selectItem(){
	  IDataModel model = this.getModel();
	  boolean state =(boolean)model.getValue("isshow");
	  Image picture = this.getView().getControl("selectpicture");
	  // Each click flips isshow and sets the matching icon, so the picture always reflects the
	  // current value.
	  if(state){
		  model.setValue("isshow",false);
		  picture.setUrl("/icons/mobile/tab_bar/rrzc_wx.png");
	  }else{
		  model.setValue("isshow",true);
		  picture.setUrl("/icons/mobile/tab_bar/rrzc_gx.png");
	  }
  }
  

}
