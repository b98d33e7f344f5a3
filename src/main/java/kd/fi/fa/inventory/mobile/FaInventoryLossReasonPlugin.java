/*
 * Records a loss for one inventory record. afterCreateNewData caches the ids, loads the record's
 * asset name and picture through its realcard reference and fills the controls. A submit writes
 * the loss straight into t_fa_inventory_record with SQL and, when that succeeds, returns "submit"
 * to the parent, which is the value FaInventoryDetailPlugin.closedCallBack waits for. Every click,
 * including cancel, ends by closing the form.
 */
package kd.fi.fa.inventory.mobile;

import java.sql.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;

/**
 * 资产盘点盘亏页面
 */
public class FaInventoryLossReasonPlugin extends AbstractMobFormPlugin {

    /**
     * LOG
     */
    private static Log log = LogFactory.getLog(FaInventoryLossReasonPlugin.class);

    /**
     * 表名定义
     */
    private static String inventoryReportTable = "t_fa_inventory_record";

    /**
     * 注册监听事件（原生事件）
     *
     * @param e 事件对象
     * @see FaInventoryLossReasonPlugin#registerListener
     */
    public void registerListener(final EventObject e) {
        // The base class registers its listeners first, then the two buttons are added.
        super.registerListener(e);
        this.addClickListeners(new String[]{"cancel","submit"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        MobileFormShowParameter mobileFormShowParameter = (MobileFormShowParameter)this.getView().getFormShowParameter();
        String schemeId = mobileFormShowParameter.getCustomParam("schemeid");
        String schemeName = mobileFormShowParameter.getCustomParam("schemename");
        String recordId = mobileFormShowParameter.getCustomParam("recordid");
        this.getPageCache().put("recordid", recordId);
        this.getPageCache().put("schemeid",schemeId);
        this.getPageCache().put("schemename",schemeName);

        // recordId must be a decimal number string; a null or non-numeric value throws
        // NumberFormatException before anything is loaded.
        QFilter qRecord = new QFilter("id", "=", Long.parseLong(recordId));
        String selectProperties = getSelectField();
        // Only the two realcard fields from getSelectField are loaded for the single matching
        // record.
        DynamicObject assetInventory = BusinessDataServiceHelper.loadSingle("fa_inventory_record", selectProperties, new QFilter[]{qRecord});
        getLabel("assetname").setText(assetInventory.getString("realcard.assetname"));
        String picture = assetInventory.getString("realcard.picturefield");
        // The image is set only when the card has a picture; otherwise the control keeps its
        // default.
        if (!StringUtils.isEmpty(picture)) {
            picture = ImageUtil.getImageTruePath(picture);
            getImage("assetimage").setUrl(picture);
        }
        log.info("卡片图片+++++++++++++"+ImageUtil.getImageTruePath(assetInventory.getString("realcard.picturefield")));
    }


    /**
     * 按钮（原生按钮）点击事件
     *
     * @param evt 事件对象
     * @see FaInventoryLossReasonPlugin#click
     */
    public void click(final EventObject evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        switch (key) {
            case "submit": {
                String recordId = getPageCache().get("recordid");
                String detailReason = (String) this.getModel().getValue("detailreason");
                log.info("盘点记录id:" + recordId);
                // updateInventoryLoss does not use its lossReason argument; the detailreason text
                // is what is stored in freason.
                boolean isSuccess =updateInventoryLoss(recordId, null, detailReason);
                log.info("盘亏状态,true 成功，false 失败:" + isSuccess);
                // "submit" is the value the opener's closedCallBack compares against before it
                // reports the loss to its own parent, so it goes back only when the loss is stored.
                if (isSuccess) {
                    this.getView().returnDataToParent("submit");
                }
                break;
            }
            case "cancel":
            default:
                break;
        }
        // Runs after every key, so submit, cancel and any other click all close the form.
        getView().close();

    }

    /**
     * 获取查询的字段
     */
    private static String getSelectField() {
        StringBuilder fields = new StringBuilder();
        // Comma-separated property paths reached through the realcard reference.
        fields.append("realcard.assetname,").append("realcard.picturefield");
        return fields.toString();
    }

    /**
     * 盘亏相关数据更新到数据库
     */
    private boolean updateInventoryLoss(String recordID, String lossReason, String detailReason) {
        // Only a record whose finventorystate is still 'B' changes; it gets state 'A', way 'A', a
        // counted quantity of 0 and a difference of 0 minus the book quantity, e.g. a book
        // quantity of 3 gives -3. A record no longer in 'B' is left as it is.
        String sql = "update "+ inventoryReportTable +" set finventoryuser = ?, finventorystate = 'A',freason = ?,finventoryway = 'A',finventoryquantity = 0,finventorytime = ?,fdifference = 0-fbookquantity where finventorystate  = 'B' and fid = ?";
        log.info("----------------更新语句sql：" + sql);
        // Parameters follow the placeholder order: user, reason, today's date as java.sql.Date,
        // then the record id.
        return DB.execute(DBRoute.of("fa"), sql, new Object[]{ContextUtil.getUserId(), detailReason, new Date(new java.util.Date().getTime()), recordID});
    }

    /**
     * 以浮动方式打开指定表单，并传递盘点记录、方案及盘亏原因
     */
    private void showBillForm(String formId, String recordId, String lossReason, String detailReason) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The opened form receives the record id, the cached scheme values and both reason texts
        // as custom parameters.
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid",getPageCache().get("schemeid"));
        log.info("盘点原因跳转盘亏页面---schemeid---"+getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename",getPageCache().get("schemename"));
        log.info("盘点原因跳转盘亏页面---schemename---"+getPageCache().get("schemename"));
        showParameter.setCustomParam("lossreason", lossReason);
        showParameter.setCustomParam("detailreason", detailReason);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取label控件
     */
    private Label getLabel(String ctrlName) {

        return this.getView().getControl(ctrlName);
    }

    /**
     * 获取Image控件
     */
    private Image getImage(String ctrlName) {
        return this.getView().getControl(ctrlName);
    }
}
