/*
 * Finishes one imported opening physical card: a card imported without master id becomes its own
 * master, its id fixed beforehand so that its financial cards can find it.
 */
package kd.fi.fa.formplugin.importhandler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.bill.BillModel;

public class InitRealCardImportHandler {

    public void handleImport(BillModel model) {
        DynamicObject card = model.getDataEntity();
        if (card.getLong("masterid") != 0L) {
            return;
        }
        long id = card.getLong("id");
        if (id == 0L) {
            id = DB.genLongId("t_fa_card_real");
            card.set("id", id);
        }
        card.set("masterid", id);
    }
}
