/*
 * Fills the asset part of the phone's inventory result pages (detail, error, loss): the asset's
 * name, number, model, category and picture. The values come from the inventory record's card
 * when a record id is given, otherwise from the real card itself (fa_card_real) by its id. The
 * page shows them in the labels assetname, assetnumber, specification and assetcategory and in
 * the picture assetimage.
 */
package kd.fi.fa.inventory.mobile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.ImageUtil;

public class FaInventoryTemplateUtil {

    private static final String CARD_FIELDS = "number,assetname,model,assetcat.name,picturefield";

    /**
     * Shows the asset of the record (recordId) or, without a record, of the card (realCardId).
     * Nothing changes when neither is found.
     */
    public static void updateRealCardShowInfo(IFormView view, Log log, String recordId, Long realCardId) {
        DynamicObject card = null;
        if (!StringUtils.isEmpty(recordId)) {
            String fields = "realcard." + CARD_FIELDS.replace(",", ",realcard.");
            DynamicObject record = QueryServiceHelper.queryOne("fa_inventory_record", fields,
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(recordId))});
            if (record != null) {
                card = new DynamicObject();
                for (String field : CARD_FIELDS.split(",")) {
                    card.set(field, record.get("realcard." + field));
                }
            }
        } else if (realCardId != null) {
            card = QueryServiceHelper.queryOne("fa_card_real", CARD_FIELDS, new QFilter[]{new QFilter("id", "=", realCardId)});
        }
        if (card == null) {
            log.info("盘点记录或实物卡片不存在：recordId=" + recordId + ", realCardId=" + realCardId);
            return;
        }
        ((Label) view.getControl("assetname")).setText(card.getString("assetname"));
        ((Label) view.getControl("assetnumber")).setText(card.getString("number"));
        ((Label) view.getControl("specification")).setText(card.getString("model"));
        ((Label) view.getControl("assetcategory")).setText(card.getString("assetcat.name"));
        String picture = card.getString("picturefield");
        if (!StringUtils.isEmpty(picture)) {
            ((Image) view.getControl("assetimage")).setUrl(ImageUtil.getImageTruePath(picture));
        }
    }
}
