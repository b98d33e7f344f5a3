/*
 * Generates the financial cards of new physical cards: one card per asset book of the physical
 * card's org, keyed by the book's depreciation use. A card starts in the book's current period
 * with the book's currency, the physical card's category, dates and master id, and stays valid
 * until the open-ended end period. Opening cards (bill fa_asset_initcard) become fa_initcard_fin,
 * all others fa_card_fin.
 */
package kd.fi.fa.business.cardgenerate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaUtils;

public class CardGenerateHelper {

    /**
     * @param realCards  实物卡片基础资料（fa_card_real_base）
     * @param entityName 生成卡片的单据，fa_asset_initcard 时生成期初财务卡片
     * @return 实物卡片id → 折旧用途id → 财务卡片
     */
    public static Map<Long, Map<Long, DynamicObject>> generateFinCardForAssetCard(List<DynamicObject> realCards, String entityName) {
        String finEntity = "fa_asset_initcard".equals(entityName) ? "fa_initcard_fin" : "fa_card_fin";
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            long orgId = realCard.getLong("org_id");
            DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", "id,depreuse,basecurrency,curperiod", new QFilter("org", "=", orgId).toArray());
            Map<Long, DynamicObject> byDepreUse = new HashMap<>(books.length);
            for (DynamicObject book : books) {
                DynamicObject finCard = BusinessDataServiceHelper.newDynamicObject(finEntity);
                finCard.set("realcard", realCard);
                finCard.set("realcardmasterid", realCard.getLong("masterid"));
                finCard.set("number", realCard.getString("number"));
                finCard.set("org", realCard.get("org"));
                finCard.set("assetbook", book);
                finCard.set("depreuse", book.get("depreuse"));
                finCard.set("basecurrency", book.get("basecurrency"));
                finCard.set("assetcat", realCard.get("assetcat"));
                finCard.set("period", book.get("curperiod"));
                finCard.set("bizperiod", book.get("curperiod"));
                finCard.set("endperiod", FaUtils.MAX_END_PERIOD);
                finCard.set("capitdate", realCard.getDate("realaccountdate"));
                finCard.set("finaccountdate", realCard.getDate("realaccountdate"));
                finCard.set("isdepre", Boolean.TRUE);
                byDepreUse.put(book.getLong("depreuse_id"), finCard);
            }
            result.put((Long) realCard.getPkValue(), byDepreUse);
        }
        return result;
    }
}
